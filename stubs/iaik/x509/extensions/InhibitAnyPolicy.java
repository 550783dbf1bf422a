// Stand-in for the outside toolkit: the inhibit any policy extension.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The inhibit any policy extension (2.5.29.54).
 */
public class InhibitAnyPolicy extends V3Extension {

  /** The extension's object identifier, 2.5.29.54. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.54");

  private int skipCerts_;

  /**
   * @return the number of certificates that may still assert anyPolicy
   */
  public int getSkipCerts() {
    return skipCerts_;
  }

  protected void init(ASN1Primitive value) {
    BigInteger v = ASN1Integer.getInstance(value).getValue();
    skipCerts_ = v.bitLength() < 32 ? v.intValue() : Integer.MAX_VALUE;
  }
}
