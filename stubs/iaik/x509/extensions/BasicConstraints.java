// Stand-in for the outside toolkit: the basic constraints extension.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The basic constraints extension (2.5.29.19).
 */
public class BasicConstraints extends V3Extension {

  /** The extension's object identifier, 2.5.29.19. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.19");

  private boolean ca_;
  private int pathLen_ = -1;

  /**
   * @return true if the subject is a CA
   */
  public boolean ca() {
    return ca_;
  }

  /**
   * @return the path length constraint, or -1 if absent
   */
  public int getPathLenConstraint() {
    return pathLen_;
  }

  protected void init(ASN1Primitive value) {
    org.bouncycastle.asn1.x509.BasicConstraints bc =
        org.bouncycastle.asn1.x509.BasicConstraints.getInstance(value);
    ca_ = bc.isCA();
    BigInteger p = bc.getPathLenConstraint();
    if (p != null) {
      pathLen_ = p.bitLength() < 32 ? p.intValue() : Integer.MAX_VALUE;
    }
  }
}
