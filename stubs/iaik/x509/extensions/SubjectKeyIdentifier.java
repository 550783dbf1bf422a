// Stand-in for the outside toolkit: the subject key identifier extension.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The subject key identifier extension (2.5.29.14).
 */
public class SubjectKeyIdentifier extends V3Extension {

  /** The extension's object identifier, 2.5.29.14. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.14");

  private byte[] keyId_;

  /**
   * @return the key identifier
   */
  public byte[] get() {
    return keyId_;
  }

  protected void init(ASN1Primitive value) {
    keyId_ = org.bouncycastle.asn1.x509.SubjectKeyIdentifier.getInstance(value)
        .getKeyIdentifier();
  }
}
