package iaik.pki.revocation;

import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.CertUtil;
import iaik.utils.RFC2253NameParserException;

/**
 * Represents a CRL distribution point. CrlDistributionPoints are instantly evaluated to store rather static information
 * like Url, Reason Flags, Issuer Name.
 *  
 */
class CrlDistributionPoint {

  /**
   * Indicates whether this is an alternative distribution point.
   */
  protected boolean isAlternativeDistributionPoint_;

  /**
   * The reason flags of this distribution point.
   */
  protected int reasonFlags_;

  /**
   * The issuer of the CRL that's found at this distribution point.
   */
  protected String issuerRFC2253Name_;

  /**
   * The Url of this distribution point.
   */
  protected String url_;

  /**
   * Get a string representation of the DistributionPoint.
   */
  public String toString() {
    return "URL: " + url_ + "ReasonFlags: " + reasonFlags_ + " Issuer: " + issuerRFC2253Name_;
  }



  /**
   * Indicates whether this distribution point was constructed from explicitly
   * given values rather than from an X.509 distribution point.
   */
  public boolean getIsAlternativeDistributionPoint() {
    return isAlternativeDistributionPoint_;
  }



  /**
   * Calculates a hash code of the this distribution point.
   */
  public int hashCode() {
    // Uses the same fields as equals, so equal points hash alike; url_ is never null because both
    // constructors reject a missing URL.
    int result = url_.hashCode() + reasonFlags_;

    return (issuerRFC2253Name_ == null)
             ? result
             : result + issuerRFC2253Name_.hashCode();
  }



  /**
   * Determine if the instance is equal to the given one.
   */
  public boolean equals(Object other) {
    boolean result = false;

    if (other instanceof CrlDistributionPoint) {
      CrlDistributionPoint to = (CrlDistributionPoint)other;

      // Equal only if reason flags, URL and issuer all match; a null issuer matches only another
      // null issuer, and the alternative flag is ignored.
      result = reasonFlags_ == to.reasonFlags_;
      result = result && url_.equals(to.url_);
      if (issuerRFC2253Name_ == null) result = result && (to.issuerRFC2253Name_ == null);
      else result = result && issuerRFC2253Name_.equals(to.issuerRFC2253Name_);
    }

    return result;
  }



  /**
   * Get the reason flags.
   */
  public int getReasonFlags(){
    return reasonFlags_;
  }



  /**
   * Get the name of the CRL issuer for this DistributionPoint.
   */
  public String getIssuerRFC2253Name() {
    return issuerRFC2253Name_;
  }



  /**
   * Get the URL of the CRL for this DistributionPoint.
   */
  public String getUrl() {
    return url_;
  }



  /**
   * Construct a distribution point from the given X.509 distribution point.
   */
  public CrlDistributionPoint(iaik.asn1.structures.DistributionPoint dp, TransactionId tid)
    throws StatusCheckingException
  {
    if (dp == null) throw new NullPointerException("Distribution point must not be null");

    // If no URL can be obtained from the distribution point name, the point is rejected below.
    Object name = dp.getDistributionPointName();
    url_ = (name instanceof GeneralNames) ? CertUtil.getURL((GeneralNames) name) : null;
    if (url_ == null) {
      throw new StatusCheckingException(
        "Can handle only Url distribution points",
        null,
        getClass().getName() + ":13"
      );
    }

    // The CRL issuer is optional; if it is absent or cannot be converted, issuerRFC2253Name_ stays
    // null and construction still succeeds.
    Name crlIssuer = CertUtil.getName(dp.getCrlIssuer());

    if (crlIssuer != null) {
      try {
        issuerRFC2253Name_ = crlIssuer.getRFC2253String();
      } catch (RFC2253NameParserException ex) {
        // A conversion failure is only logged, so the URL remains usable.
        log_.warn(tid, "Cannot convert to RFC2253String", ex); 
      }
    }

    reasonFlags_ = dp.getReasonFlags();
  }

  /**
   * Construct an alternative distribution point from the given values.
   */
  public CrlDistributionPoint(String url, String issuerName,
    int reasons, TransactionId tid)
  {
    // issuerName may be null, and reasons is stored without checks.
    if (url == null) throw new NullPointerException("Url must not be null");

    url_ = url;
    issuerRFC2253Name_ = issuerName;
    reasonFlags_ = reasons;
    // This flag takes no part in equals or hashCode.
    isAlternativeDistributionPoint_ = true;
  }

  /** Logging facility */
  protected static Log log_ = LogFactory.getLog("pki");

}
