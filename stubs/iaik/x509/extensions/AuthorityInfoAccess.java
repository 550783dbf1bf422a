// Stand-in for the outside toolkit: the authority information access extension.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.x509.V3Extension;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;

/**
 * The authority information access extension (1.3.6.1.5.5.7.1.1).
 */
public class AuthorityInfoAccess extends V3Extension {

  /** The extension's object identifier, 1.3.6.1.5.5.7.1.1. */
  public static final ObjectID oid = ObjectID.getObjectID("1.3.6.1.5.5.7.1.1");

  private final Vector descriptions_ = new Vector();

  /**
   * @return the access descriptions ({@link AccessDescription})
   */
  public Enumeration getAccessDescriptions() {
    return descriptions_.elements();
  }

  protected void init(ASN1Primitive value) {
    org.bouncycastle.asn1.x509.AccessDescription[] d =
        AuthorityInformationAccess.getInstance(value).getAccessDescriptions();
    for (int i = 0; i < d.length; i++) {
      descriptions_.addElement(new AccessDescription(d[i]));
    }
  }
}
