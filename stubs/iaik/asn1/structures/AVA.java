// Stand-in for the outside toolkit: an attribute type and value of a name.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1UniversalString;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;

/**
 * One attribute (type and value) of an {@link RDN}.
 */
public class AVA {

  private final AttributeTypeAndValue bc_;

  AVA(AttributeTypeAndValue atv) {
    bc_ = atv;
  }

  /**
   * @return the attribute type
   */
  public ObjectID getType() {
    return ObjectID.getObjectID(bc_.getType().getId());
  }

  /**
   * @return a String for string values, else the ASN.1 value
   */
  public Object getValue() {
    Object v = bc_.getValue();
    if (v instanceof ASN1String && !(v instanceof ASN1UniversalString)) {
      return ((ASN1String) v).getString();
    }
    return v;
  }

  /**
   * @return type=value text
   */
  public String toString() {
    return bc_.getType().getId() + "=" + getValue();
  }
}
