// Stand-in for the outside toolkit: the key usage extension.
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;

/**
 * The key usage extension (2.5.29.15).
 */
public class KeyUsage extends V3Extension {

  /** The extension's object identifier, 2.5.29.15. */
  public static final ObjectID oid = ObjectID.getObjectID("2.5.29.15");

  private int bits_;

  /**
   * @return the usages, bit i (1 &lt;&lt; i) for usage i of RFC 5280 (keyCertSign = 0x20)
   */
  public int get() {
    return bits_;
  }

  /**
   * @param mask usage bits as returned by {@link #get()}
   * @return true if any of the bits is set
   */
  public boolean isSet(int mask) {
    return (bits_ & mask) != 0;
  }

  protected void init(ASN1Primitive value) {
    byte[] b = ASN1BitString.getInstance(value).getBytes();
    for (int i = 0; i < b.length * 8 && i < 31; i++) {
      if ((b[i / 8] & (0x80 >> (i % 8))) != 0) {
        bits_ |= 1 << i;
      }
    }
  }
}
