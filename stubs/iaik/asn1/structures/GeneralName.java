// Stand-in for the outside toolkit: a GeneralName (RFC 5280).
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * A GeneralName; the type constants are the RFC 5280 CHOICE tag numbers.
 */
public class GeneralName {

  /** rfc822Name [1]. */
  public static final int rfc822Name = 1;
  /** dNSName [2]. */
  public static final int dNSName = 2;
  /** directoryName [4]. */
  public static final int directoryName = 4;
  /** uniformResourceIdentifier [6]. */
  public static final int uniformResourceIdentifier = 6;
  /** iPAddress [7]. */
  public static final int iPAddress = 7;

  private final org.bouncycastle.asn1.x509.GeneralName bc_;

  /**
   * Wraps a Bouncy Castle general name (used by the stand-in itself).
   *
   * @param name the name
   */
  public GeneralName(org.bouncycastle.asn1.x509.GeneralName name) {
    bc_ = name;
  }

  /**
   * @return the tag number of the name's choice
   */
  public int getType() {
    return bc_.getTagNo();
  }

  /**
   * @return a String for rfc822Name, dNSName and URI; a {@link Name} for directoryName; "ip" or
   *     "ip/mask" text for iPAddress (dotted IPv4, eight hex groups for IPv6); an ObjectID for
   *     registeredID; the ASN.1 value otherwise
   */
  public Object getName() {
    Object v = bc_.getName();
    switch (bc_.getTagNo()) {
      case directoryName:
        return new Name(X500Name.getInstance(v));
      case iPAddress:
        return ipText(ASN1OctetString.getInstance(v).getOctets());
      case 8:
        return ObjectID.getObjectID(ASN1ObjectIdentifier.getInstance(v).getId());
      default:
        return (v instanceof ASN1String) ? ((ASN1String) v).getString() : v;
    }
  }

  private static String ipText(byte[] b) {
    if (b.length == 8 || b.length == 32) {
      int half = b.length / 2;
      return ipText(b, 0, half) + "/" + ipText(b, half, half);
    }
    return ipText(b, 0, b.length);
  }

  private static String ipText(byte[] b, int off, int len) {
    StringBuffer sb = new StringBuffer();
    if (len == 4) {
      for (int i = 0; i < 4; i++) {
        sb.append(i > 0 ? "." : "").append(b[off + i] & 0xff);
      }
    } else {
      for (int i = 0; i + 1 < len; i += 2) {
        int group = ((b[off + i] & 0xff) << 8) | (b[off + i + 1] & 0xff);
        sb.append(i > 0 ? ":" : "").append(Integer.toHexString(group));
      }
    }
    return sb.toString();
  }

  /**
   * @return type number and name as text
   */
  public String toString() {
    return "[" + bc_.getTagNo() + "] " + getName();
  }
}
