// Stand-in for the outside toolkit: a relative distinguished name.
package iaik.asn1.structures;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * One RDN of a {@link Name}: a set of attributes, compared by value (case and space
 * insensitive).
 */
public class RDN {

  final org.bouncycastle.asn1.x500.RDN bc_;

  RDN(org.bouncycastle.asn1.x500.RDN rdn) {
    bc_ = rdn;
  }

  /**
   * @return the attributes ({@link AVA}) of this RDN
   */
  public Enumeration elements() {
    Vector v = new Vector();
    AttributeTypeAndValue[] atvs = bc_.getTypesAndValues();
    for (int i = 0; i < atvs.length; i++) {
      v.addElement(new AVA(atvs[i]));
    }
    return v.elements();
  }

  /**
   * @return true if o is an RDN with equal attributes
   */
  public boolean equals(Object o) {
    return (o instanceof RDN) && IETFUtils.rDNAreEqual(bc_, ((RDN) o).bc_);
  }

  /**
   * @return a hash code over the types and canonical values
   */
  public int hashCode() {
    int h = 0;
    AttributeTypeAndValue[] atvs = bc_.getTypesAndValues();
    for (int i = 0; i < atvs.length; i++) {
      h = h * 31 + atvs[i].getType().hashCode();
      h = h * 31 + IETFUtils.canonicalString(atvs[i].getValue()).hashCode();
    }
    return h;
  }

  /**
   * @return the RDN as RFC 2253 text
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    IETFUtils.appendRDN(sb, bc_, Name.KEYWORDS);
    return sb.toString();
  }
}
