// Stand-in for the outside toolkit: the reason code (CRL entry) extension.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CRLReason;

/**
 * The reason code (CRL entry) extension (2.5.29.21).
 */
public class ReasonCode extends V3Extension {

  /** The extension's object identifier, 2.5.29.21. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.21");

  private int reason_;

  /**
   * @return the CRLReason value, e.g. 1 for keyCompromise
   */
  public int getReasonCode() {
    return reason_;
  }

  protected void init(ASN1Primitive value) {
    reason_ = CRLReason.getInstance(value).getValue().intValue();
  }
}
