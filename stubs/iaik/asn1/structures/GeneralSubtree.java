// Stand-in for the outside toolkit: a GeneralSubtree of name constraints.
package iaik.asn1.structures;

import java.math.BigInteger;

/**
 * A subtree of a NameConstraints extension.
 */
public class GeneralSubtree {

  private final org.bouncycastle.asn1.x509.GeneralSubtree bc_;

  /**
   * Wraps a Bouncy Castle subtree (used by the stand-in itself).
   *
   * @param subtree the subtree
   */
  public GeneralSubtree(org.bouncycastle.asn1.x509.GeneralSubtree subtree) {
    bc_ = subtree;
  }

  /**
   * @return the base name
   */
  public GeneralName getBase() {
    return new GeneralName(bc_.getBase());
  }

  /**
   * @return the minimum distance, 0 if absent
   */
  public int getMinimum() {
    BigInteger m = bc_.getMinimum();
    return m == null ? 0 : m.intValue();
  }

  /**
   * @return the maximum distance, -1 if absent
   */
  public int getMaximum() {
    BigInteger m = bc_.getMaximum();
    return m == null ? -1 : m.intValue();
  }
}
