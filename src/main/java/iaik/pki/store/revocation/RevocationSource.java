package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.util.Date;

/** 
 * This is THE interface to be implemented by objects that represent OCSP-Responses or CRLs.
 * <p>
 * This interface contains methods for creating, parsing and
 * serializing revocation sources.
 * 
 * @see RevocationSourceStore
 * 
 */
public interface RevocationSource {


  /**
   * Makes this <code>RevocationSource</code> a supplemental one, i.e. a delta CRL.
   */
  public void setIsSupplemental();


  /**
   * @return returns <code>true</code> if the <code>RevocationSource</code> is actually a supplemental one, <code>false</code> otherwise.
   */
  public boolean isSupplemental();
	
	
  /**
   * Sets the <code>X509Certificate</code> for the signer of this <code>RevocationSource</code> instance.
   * 
   * @param issuer_ The <code>X509Certificate</code> of the signer of the <code>RevocationSource</code>.
   * 
   * @see RevocationSourceStore
   */
  public void setIssuer(X509Certificate issuer_);


  /**
   * Returns the signer of the revocation source.
   *
   * @return Returns the signer of the source.
   *  
   * @see RevocationSourceStore
   */
  public X509Certificate getIssuer();


  /**
   * Initializes this RevocationSource instance with data read from the given InputStream.
   * 
   * @param in_ the <code>InputStream</code> to read data from.
   * @param id_ To be used for logging purposes 
   * @throws RevocationStoreException If an error occurred while reading from InputStream.
   * 
   * @see RevocationSourceStore 
   */
  public void readFrom(InputStream in_, TransactionId id_)
    throws RevocationStoreException;


  /**
   * Serializes the data and timestamps into a byte output array.
   * 
   * @return The byte stream of this <code>RevocationSource</code>.
   * @throws RevocationStoreException When this RevocationSource cannot be
   *           serialized.
   */
  public byte[] toByteArray() throws RevocationStoreException;

  /**
   * @return Returns the next update date.
   * 
   * @see RevocationSource
   */
  public Date getNextUpdate();


  /**
   * Sets the time when this <code>RevocationSource</code> was downloaded.
   * 
   * @param downloadTime_ The time.
   * 
   * @see RevocationInfoRetriever
   */
  public void setDownloadTime(Date downloadTime_);


  /**
   * Gets the download time of this revocation source.
   * 
   * @return Returns the download date of the <code>RevocationSource</code>.
   * 
   * @see RevocationInfoRetriever
   * 
   */
  public Date getDownloadTime();


  /**
   * @return Returns the lifecycle of this <code>RevocationSource</code>.
   * <p>
   * A time > 0 means it has a lifecycle timeout, i.e. it is valid for a limited amount of time. A time <= 0 means it has no lifecycle timeout.
   */
  public long getLifeCycleTime();
  
  
  /**
   * Returns the time of this <code>RevocationSource</code>.
   * <p>
   * It is the equivalent of an OCSP Response's producedAt or CRL's thisUpdate field.
   * 
   * @return The time.
   */
  public Date getTime();
  
  
  /** 
   * Sets the uri of this Revocationsource, i.e. where it can be retrieved from.
   * 
   * @param  uri_  Where this <code>RevocationSource</code> can be retrieved from online.
   */
  public void setUri(String uri_);


  /** 
   * @return Returns the uri where this <code>RevocationSource</code> can be retrieved online.
   */
  public String getUri();


  /**
   * Returns the type of the <code>RevocationSource</code>.
   * 
   * @return The type, "crl" or "ocsp".
   * @see CRLRevocationSource 
   * @see OCSPRevocationSource 
   */
  public String getType();


 }
