// Stand-in for the outside toolkit: a CRL distribution point.
package iaik.asn1.structures;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ReasonFlags;

/**
 * One distribution point of a CRLDistributionPoints extension.
 */
public class DistributionPoint {

  private final org.bouncycastle.asn1.x509.DistributionPoint bc_;

  /**
   * Wraps a Bouncy Castle distribution point (used by the stand-in itself).
   *
   * @param dp the distribution point
   */
  public DistributionPoint(org.bouncycastle.asn1.x509.DistributionPoint dp) {
    bc_ = dp;
  }

  /**
   * @return the full name as {@link GeneralNames}, a name relative to the CRL issuer as
   *     {@link RDN}, or null if absent
   */
  public Object getDistributionPointName() {
    DistributionPointName n = bc_.getDistributionPoint();
    if (n == null) {
      return null;
    }
    if (n.getType() == DistributionPointName.FULL_NAME) {
      return new GeneralNames(org.bouncycastle.asn1.x509.GeneralNames.getInstance(n.getName()));
    }
    return new RDN(org.bouncycastle.asn1.x500.RDN.getInstance(n.getName()));
  }

  /**
   * @return the CRL issuer, or null if absent
   */
  public GeneralNames getCrlIssuer() {
    return bc_.getCRLIssuer() == null ? null : new GeneralNames(bc_.getCRLIssuer());
  }

  /**
   * @return the reasons, bit i (1 &lt;&lt; i) for reason i of RFC 5280 (keyCompromise = 0x02),
   *     or -1 if absent
   */
  public int getReasonFlags() {
    ReasonFlags r = bc_.getReasons();
    if (r == null) {
      return -1;
    }
    byte[] b = ASN1BitString.getInstance(r).getBytes();
    int mask = 0;
    for (int i = 0; i < b.length * 8 && i < 31; i++) {
      if ((b[i / 8] & (0x80 >> (i % 8))) != 0) {
        mask |= 1 << i;
      }
    }
    return mask;
  }
}
