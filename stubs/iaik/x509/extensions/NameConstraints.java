// Stand-in for the outside toolkit: the name constraints extension.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralSubtree;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The name constraints extension (2.5.29.30).
 */
public class NameConstraints extends V3Extension {

  /** The extension's object identifier, 2.5.29.30. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.30");

  private GeneralSubtree[] permitted_;
  private GeneralSubtree[] excluded_;

  /**
   * @return the permitted subtrees, or null if absent
   */
  public GeneralSubtree[] getPermittedSubtrees() {
    return permitted_;
  }

  /**
   * @return the excluded subtrees, or null if absent
   */
  public GeneralSubtree[] getExcludedSubtrees() {
    return excluded_;
  }

  protected void init(ASN1Primitive value) {
    org.bouncycastle.asn1.x509.NameConstraints nc =
        org.bouncycastle.asn1.x509.NameConstraints.getInstance(value);
    permitted_ = wrap(nc.getPermittedSubtrees());
    excluded_ = wrap(nc.getExcludedSubtrees());
  }

  private static GeneralSubtree[] wrap(org.bouncycastle.asn1.x509.GeneralSubtree[] s) {
    if (s == null) {
      return null;
    }
    GeneralSubtree[] r = new GeneralSubtree[s.length];
    for (int i = 0; i < s.length; i++) {
      r[i] = new GeneralSubtree(s[i]);
    }
    return r;
  }
}
