// Stand-in for the outside toolkit: the issuing distribution point (CRL) extension.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The issuing distribution point (CRL) extension (2.5.29.28).
 */
public class IssuingDistributionPoint extends V3Extension {

  /** The extension's object identifier, 2.5.29.28. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.28");

  private boolean indirect_;

  /**
   * @return true if the CRL is an indirect CRL
   */
  public boolean getIndirectCRL() {
    return indirect_;
  }

  protected void init(ASN1Primitive value) {
    indirect_ = org.bouncycastle.asn1.x509.IssuingDistributionPoint.getInstance(value)
        .isIndirectCRL();
  }
}
