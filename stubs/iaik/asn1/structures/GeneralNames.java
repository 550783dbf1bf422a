// Stand-in for the outside toolkit: a sequence of GeneralNames.
package iaik.asn1.structures;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A GeneralNames sequence.
 */
public class GeneralNames {

  private final Vector names_ = new Vector();

  /**
   * Wraps Bouncy Castle general names (used by the stand-in itself).
   *
   * @param names the names
   */
  public GeneralNames(org.bouncycastle.asn1.x509.GeneralNames names) {
    org.bouncycastle.asn1.x509.GeneralName[] n = names.getNames();
    for (int i = 0; i < n.length; i++) {
      names_.addElement(new GeneralName(n[i]));
    }
  }

  /**
   * @return the names ({@link GeneralName})
   */
  public Enumeration getNames() {
    return names_.elements();
  }

  /**
   * @return the names as text
   */
  public String toString() {
    return names_.toString();
  }
}
