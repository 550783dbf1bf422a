package iaik.pki.revocation;

/**
 * Specifies an interface to access CRL distribution points. Instances of this interface
 * describe format specific distribution points. Distribution points are used to collect
 * CRLs for a given certificate or CRL. The URI is available via the
 * {@link iaik.pki.revocation.DistributionPoint#getUri()} method of the base interface.
 */
public interface CRLDistributionPoint extends DistributionPoint
{
  
  /**
   * Specifies the X.500 name of the CRL issuer for the given distribution point.
   * 
   * @return
   *     The optional X.500 name of the CRL issuer as string.
   */
  String getIssuerName();
  
  /**
   * Specifies the reason codes the distribution point covers. Reason codes are ORed
   * together.
   * 
   * @return
   *     The reason codes as bit set.
   */
  int getReasonCodes();
  

}
