// Stand-in for the outside toolkit: the syntax shared by CRL distribution point extensions.
package iaik.x509.extensions;

import iaik.asn1.structures.DistributionPoint;
import iaik.x509.V3Extension;

import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.CRLDistPoint;

/**
 * A sequence of distribution points.
 */
public abstract class CRLDistPointsSyntax extends V3Extension {

  private final Vector points_ = new Vector();

  /**
   * @return the distribution points ({@link DistributionPoint})
   */
  public Enumeration getDistributionPoints() {
    return points_.elements();
  }

  protected void init(ASN1Primitive value) {
    org.bouncycastle.asn1.x509.DistributionPoint[] d =
        CRLDistPoint.getInstance(value).getDistributionPoints();
    for (int i = 0; i < d.length; i++) {
      points_.addElement(new DistributionPoint(d[i]));
    }
  }
}
