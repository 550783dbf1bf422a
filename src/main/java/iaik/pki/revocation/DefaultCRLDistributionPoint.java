package iaik.pki.revocation;

/**
 * Plain holder of the values passed to the constructor, stored without checks; getType always
 * reports "crl".
 */
public class DefaultCRLDistributionPoint implements CRLDistributionPoint
{
  
  protected String issuer_;
  
  protected String uri_;
  
  protected int reasonCode_;
  

  public String getIssuerName()
  {
    return issuer_;
  }

  public String getUri()
  {
    return uri_;
  }

  public String getType()
  {
    return "crl";
  }

  public int getReasonCodes()
  {
    return reasonCode_;
  }
  
  /**
   * Creates a new CRL distribution point.
   * 
   * @param reasonCode
   *     The reason codes covered, as bit set.
   * @param uri
   *     The location of the distribution point.
   * @param issuer
   *     The name of the CRL issuer.
   */
  public DefaultCRLDistributionPoint(int reasonCode, String uri, String issuer)
  {
    reasonCode_ = reasonCode;
    uri_ = uri;
    issuer_ = issuer;
  }
  
}
