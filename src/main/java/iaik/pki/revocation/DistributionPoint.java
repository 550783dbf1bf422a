package iaik.pki.revocation;

/**
 * Common base for distribution points; getType tells formats apart, e.g. "crl".
 */
public interface DistributionPoint
{
  
  /**
   * Returns the location of the distribution point.
   * 
   * @return
   *     The location this distribution point is pointing to as URI string.
   */
  String getUri();
  
  /**
   * Returns the type of the distribution point.
   * 
   * @return
   *     The distribution point type as string.
   */
  String getType();

}
