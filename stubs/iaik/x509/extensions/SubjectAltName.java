// Stand-in for the outside toolkit: the subject alternative name extension.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The subject alternative name extension (2.5.29.17).
 */
public class SubjectAltName extends V3Extension {

  /** The extension's object identifier, 2.5.29.17. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.17");

  private GeneralNames names_;

  /**
   * @return the names
   */
  public GeneralNames getGeneralNames() {
    return names_;
  }

  protected void init(ASN1Primitive value) {
    names_ = new GeneralNames(org.bouncycastle.asn1.x509.GeneralNames.getInstance(value));
  }
}
