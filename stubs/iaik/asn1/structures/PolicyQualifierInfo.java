// Stand-in for the outside toolkit: a policy qualifier.
package iaik.asn1.structures;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;

/**
 * A policy qualifier, compared by its encoding.
 */
public class PolicyQualifierInfo {

  private final org.bouncycastle.asn1.x509.PolicyQualifierInfo bc_;

  /**
   * Wraps a Bouncy Castle policy qualifier (used by the stand-in itself).
   *
   * @param info the qualifier
   */
  public PolicyQualifierInfo(org.bouncycastle.asn1.x509.PolicyQualifierInfo info) {
    bc_ = info;
  }

  private byte[] encoded() {
    try {
      return bc_.getEncoded(ASN1Encoding.DER);
    } catch (java.io.IOException e) {
      return new byte[0];
    }
  }

  /**
   * @return true if o is a qualifier with the same encoding
   */
  public boolean equals(Object o) {
    return (o instanceof PolicyQualifierInfo)
        && Arrays.equals(encoded(), ((PolicyQualifierInfo) o).encoded());
  }

  /**
   * @return a hash code over the encoding
   */
  public int hashCode() {
    return Arrays.hashCode(encoded());
  }

  /**
   * @return the qualifier id and value as text
   */
  public String toString() {
    return bc_.getPolicyQualifierId().getId() + ": " + bc_.getQualifier();
  }
}
