package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.revocation.RevocationSourceTypes;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.util.Date;

/**
 * Base class for revocation sources.
 * Holds the data common to all revocation source types.
 */

abstract class AbstractRevocationSource implements RevocationSource
{

  protected boolean            isSupplemental_;
  /**
   * Milliseconds from thisUpdate to expiry; negative means unknown.
   */
  protected long               lifeCycleTime_;
  protected Date               downloadTime_= null;
  protected Date               thisUpdate_;
  protected String             uri_;
  protected X509Certificate    issuer_;
  protected String             type_;

  protected static Log log_ = LogFactory.getLog("pki");


  public abstract Date getNextUpdate();


  /**
   * Checks whether two RevocationSources of the same implementation contain the
   * same revocation info.
   */

  public boolean equals(Object obj)
  {
    // Accepts any RevocationSource implementation; subclasses narrow the type. The download time
    // and supplemental flag are not compared.
    if (!(obj instanceof RevocationSource)) {
      return false;
    }

    RevocationSource converted = (RevocationSource)obj;

    // Needs type_, issuer_, thisUpdate_ and uri_ to be set on this object. issuer_ is only set
    // through setIssuer and thisUpdate_ by the subclass when data is loaded.
    if (!type_.equals(converted.getType())) {
      return false;
    }
    if (!issuer_.equals(converted.getIssuer())) {
      return false;
    }
    if (!thisUpdate_.equals(converted.getTime())) {
      return false;
    }
    if (!uri_.equals(converted.getUri())) {
      return false;
    }
    if (lifeCycleTime_ != converted.getLifeCycleTime()) {
      return false;
    }
    return true;
  }


  /**
   * Hash code of the uri, so equal sources hash alike.
   */

  public int hashCode()
  {
    return (uri_ == null) ? 0 : uri_.hashCode();
  }


  /**
   * Marks this <code>RevocationSource</code> as supplemental.
   * The goal is to mark each <code>RevocationSource</code>
   * objects which were automatically generated
   * (e.g. as the result of using automatic
   * CRL pointer detection), but which were not explicitly set
   * (e.g. using the <code>set<XY>(<XY_Type>)</code> methods).
   * @see #isSupplemental()
   */

  public void setIsSupplemental()
  {
    isSupplemental_ = true;
  }


  /**
   * Checks whether this <code>RevocationSource</code> has a
   * supplemental status.
   *
   * @see #setIsSupplemental()
   */

  public boolean isSupplemental()
  {
    return isSupplemental_;
  }


  /**
   * Sets the uri.
   * In the case of a CRL/DeltaCRLRevocationInfo, this would be the
   * CRL distribution point (known as CDP).
   * In the case of an OCSPRevocationInfo, this would be the
   * ocsp responder's URI.
   * Note that the constructor already takes care
   * of setting the uri.
   *
   * @param uri Where the revocation data came from.
   */

  public void setURI(String uri)
  {
    // Same field as setUri. Neither setter rejects null, unlike the constructor.
    uri_ = uri;
  }


  /**
   * Sets the time this revocation data was
   * downloaded.
   */

  public void setDownloadTime(Date time)
  {
    downloadTime_ = time;
  }


  /**
   * Returns the time period in ms for which this revocation data
   * should be considered fresh/valid.
   * This time represents the time period beginning when this
   * revocation data was issued and ending with the time this
   * revocation data expires.
   * A negative value means that the revocation data's life cycle
   * time is unknown.
   *
   * @return Time in ms.
   */

  public long getLifeCycleTime()
  {
    return lifeCycleTime_;
  }


  public Date getDownloadTime()
  {
    return downloadTime_;
  }


  /**
   * Sets the issuer's certificate.
   * This would be the CA which issued
   * a CRL/DeltaCRLRevocationInfo or signed
   * an OCSPRevocationInfo.
   *
   * @param cert X509Certificate object.
   */

  public void setIssuer(X509Certificate cert)
  {
    // Null is rejected before assignment, so the previous issuer stays in place.
    if (cert == null) {
      throw new NullPointerException("Issuer certificate must not be null");
    }
    issuer_ = cert;
  }


  /**
   * Returns the issuer certificate.
   */

  public X509Certificate getIssuer()
  {
    return issuer_;
  }


  /**
   * Loads this <code>RevocationSource</code> with revocation data read from
   * some <code>InputStream</code>.
   *
   * @param in Input stream on which the revocation data is read from.
   * @throws RevocationStoreException When retrieval fails.
   */

  public abstract void readFrom(InputStream in,
                                TransactionId id) throws RevocationStoreException;


  /**
   * DER encodes this <code>RevocationSource</code>.
   * E.g. This object could be a <code>X509CRL</code> objects's
   * encoding bytes.
   *
   * @return An array of bytes representing an encoded version of this <code>RevocationSource</code>.
   * @throws RevocationStoreException If encoding fails I.e.: No data has yet been loaded.
   */

  public abstract byte[] toByteArray() throws RevocationStoreException;


  /**
   * Returns date+timestamp at which the cached revocation info was created.
   *
   * @return When this revocation info source was created.
   */

  public Date getTime()
  {
    return thisUpdate_;
  }


  /**
   * Sets the source's uri.
   *
   * @param uri The uri to be assigned to this source.
   */

  public void setUri(String uri)
  {
    uri_ = uri;
  }


  /**
   * Returns the source's uri.
   *
   * @return The source's uri.
   */

  public String getUri()
  {
    return uri_;
  }


  public String getType()
  {
    return type_;
  }


  public AbstractRevocationSource(String type, String uri)
  {
    isSupplemental_ = false;
    // type must be listed in RevocationSourceTypes.ALL. It is checked before uri, so a bad type
    // with a null uri gives IllegalArgumentException.
    if (RevocationSourceTypes.ALL.contains(type)) {
      type_ = type;
    }
    else {
      throw new IllegalArgumentException("Wrong \"type\" parameter. Must be one of \"crl\" or \"ocsp\".");
    }
    if (uri == null) {
      throw new NullPointerException("URI mustn't be null");
    }
    uri_ = uri;
  }

}
