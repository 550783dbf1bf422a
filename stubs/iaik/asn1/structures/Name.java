// Stand-in for the outside toolkit: an X.500 distinguished name.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;
import iaik.utils.RFC2253NameParserException;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * A distinguished name: a sequence of RDNs, root (e.g. C=) first.
 */
public class Name implements Principal {

  /** Keywords written by {@link #getRFC2253String()}; other types are written as dotted OIDs. */
  static final Hashtable KEYWORDS = new Hashtable();

  static {
    KEYWORDS.put(BCStyle.CN, "CN");
    KEYWORDS.put(BCStyle.C, "C");
    KEYWORDS.put(BCStyle.L, "L");
    KEYWORDS.put(BCStyle.ST, "ST");
    KEYWORDS.put(BCStyle.O, "O");
    KEYWORDS.put(BCStyle.OU, "OU");
    KEYWORDS.put(BCStyle.STREET, "STREET");
    KEYWORDS.put(BCStyle.DC, "DC");
    KEYWORDS.put(BCStyle.UID, "UID");
    KEYWORDS.put(BCStyle.SERIALNUMBER, "SERIALNUMBER");
    KEYWORDS.put(PKCSObjectIdentifiers.pkcs_9_at_emailAddress, "EMAILADDRESS");
  }

  private final X500Name name_;
  private final RDN[] rdns_;

  /**
   * Wraps a Bouncy Castle name (used by the stand-in itself).
   *
   * @param name the name
   */
  public Name(X500Name name) {
    name_ = name;
    org.bouncycastle.asn1.x500.RDN[] r = name.getRDNs();
    rdns_ = new RDN[r.length];
    for (int i = 0; i < r.length; i++) {
      rdns_[i] = new RDN(r[i]);
    }
  }

  /**
   * @return the RDNs ({@link RDN}) in ASN.1 order, root first
   */
  public Enumeration elements() {
    Vector v = new Vector();
    for (int i = 0; i < rdns_.length; i++) {
      v.addElement(rdns_[i]);
    }
    return v.elements();
  }

  /**
   * @return true if the name has no RDN
   */
  public boolean isEmpty() {
    return rdns_.length == 0;
  }

  /**
   * @param type an attribute type, e.g. {@link ObjectID#emailAddress}
   * @return the string values of all attributes of that type, or null if there is none
   */
  public String[] getRDNs(ObjectID type) {
    ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(type.getID());
    Vector v = new Vector();
    for (int i = 0; i < rdns_.length; i++) {
      AttributeTypeAndValue[] atvs = rdns_[i].bc_.getTypesAndValues();
      for (int j = 0; j < atvs.length; j++) {
        if (atvs[j].getType().equals(oid)) {
          Object val = atvs[j].getValue();
          v.addElement(val instanceof ASN1String ? ((ASN1String) val).getString()
              : IETFUtils.valueToString(atvs[j].getValue()));
        }
      }
    }
    if (v.isEmpty()) {
      return null;
    }
    String[] s = new String[v.size()];
    v.copyInto(s);
    return s;
  }

  /**
   * Writes the name as RFC 2253 text: most specific RDN first, RDNs separated by ',', the
   * attributes of a multi-valued RDN by '+'. Types are CN, C, L, ST, O, OU, STREET, DC, UID,
   * SERIALNUMBER, EMAILADDRESS or a dotted OID; string values are escaped as RFC 2253 says,
   * other values are written as '#' and the hex of their DER encoding.
   *
   * @return the RFC 2253 text
   * @throws RFC2253NameParserException if the name cannot be written
   */
  public String getRFC2253String() throws RFC2253NameParserException {
    StringBuffer sb = new StringBuffer();
    for (int i = rdns_.length - 1; i >= 0; i--) {
      if (i < rdns_.length - 1) {
        sb.append(',');
      }
      IETFUtils.appendRDN(sb, rdns_[i].bc_, KEYWORDS);
    }
    return sb.toString();
  }

  /**
   * @return the RFC 2253 text of the name
   */
  public String getName() {
    try {
      return getRFC2253String();
    } catch (RFC2253NameParserException e) {
      return name_.toString();
    }
  }

  /**
   * @return true if o is a name with the same RDNs in the same order
   */
  public boolean equals(Object o) {
    if (!(o instanceof Name)) {
      return false;
    }
    RDN[] other = ((Name) o).rdns_;
    if (other.length != rdns_.length) {
      return false;
    }
    for (int i = 0; i < rdns_.length; i++) {
      if (!rdns_[i].equals(other[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return a hash code consistent with {@link #equals(Object)}
   */
  public int hashCode() {
    int h = rdns_.length;
    for (int i = 0; i < rdns_.length; i++) {
      h = h * 31 + rdns_[i].hashCode();
    }
    return h;
  }

  /**
   * @return the RFC 2253 text of the name
   */
  public String toString() {
    return getName();
  }
}
