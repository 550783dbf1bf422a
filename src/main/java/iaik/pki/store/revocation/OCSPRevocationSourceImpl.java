package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.Response;
import iaik.x509.ocsp.SingleResponse;

import java.io.InputStream;
import java.util.Date;

/**
 * This class is used to hold a downloaded ocsp response for a given uri.
 */
class OCSPRevocationSourceImpl extends AbstractRevocationSource implements OCSPRevocationSource {

  /**
   * The archive cutoff time for the ocsp
   */
  protected Date archiveCutoff_;
  
  /**
   * The nextUpdate for the ocsp
   */
  protected Date nextUpdate_ = null;
  
  /**
   * The basic response
   */
  protected BasicOCSPResponse basicResponse_;

  /**
   * The ocsp response
   */
  protected OCSPResponse ocsp_;
  
  /**
   * Checks if the other object is equal to this one, that is the super class'
   * check succeeds and both hold equal ocsp responses.
   * 
   * {@inheritDoc}
   */
  public boolean equals(Object object) {
	  
	  // The superclass check runs first; after that, the wrapped OCSP responses must be equal.
	  if(!super.equals(object)) {
		  return false;
	  }
	  
	  if (!(object instanceof OCSPRevocationSourceImpl))
	  return false;
	  
	  OCSPRevocationSourceImpl ocsp = (OCSPRevocationSourceImpl)object;
	  if (!ocsp_.equals(ocsp.getOCSPResponse()))
	  return false;

	  return true;
  }
  
  /**
   * {@inheritDoc}
   */
  public Date getArchiveCutoff() {
    return archiveCutoff_;
  }
  
  /**
   * {@inheritDoc}
   */
  public Date getNextUpdate() {
    return nextUpdate_;
  }

  /**
   * {@inheritDoc}
   */
  public void setOCSPResponse(OCSPResponse ocsp, TransactionId transId) throws RevocationStoreException {
	  // ocsp_ is replaced before init runs. If init rejects the response, the new response stays
	  // set while the derived dates keep their earlier values.
	  if (ocsp == null) throw new NullPointerException("OCSP response must not be set to null");
	  ocsp_ = ocsp;
	  init(transId);
  }

  public BasicOCSPResponse getBasicResponse() {    
    return basicResponse_;
  }
  
  /**
   * {@inheritDoc}
   */
  public void readFrom(InputStream ocspIn, TransactionId transId) throws RevocationStoreException {
    try {
      // Any parse failure is wrapped in a RevocationStoreException.
      ocsp_ = new OCSPResponse(ocspIn);
    } catch (Exception ex) {
    	throw new RevocationStoreException("Error creating ocsp response", ex, getClass().getName()+":2");
    }
    init(transId);
  }
  
  /**
   * Initialization.
   * 
   * @param transId The transactionId
   * 
   * @throws RevocationStoreException If the reponse status is not <code>0</code>
   */
  protected void init(TransactionId transId) throws RevocationStoreException {
    // Status 0 is the OCSP successful status; any other status throws. Only the basic response
    // type is handled.
    if (ocsp_.getResponseStatus() == 0) {
      Response response = ocsp_.getResponse();
      log_.info(transId, "OCSP response successfully received", null);
      if (!response.getResponseType().equals(BasicOCSPResponse.responseType)) {
     	log_.error(transId, "Cannot handle this ocsp response type " + response.getResponseType(), null);
        throw new RevocationStoreException("Unknown ocsp response type: " + response.getResponseType(), null, getClass().getName()+":4");
      }
      basicResponse_ = (BasicOCSPResponse)response;
      // Only the first single response is used. An unreadable archive cutoff extension is treated
      // as absent.
      SingleResponse singleResponse = basicResponse_.getSingleResponses()[0];
	  try {
		  archiveCutoff_ = singleResponse.getArchiveCutoff();
	  } catch (X509ExtensionInitException e) {
		// ignore
		  archiveCutoff_ = null;
	  }
      nextUpdate_ = singleResponse.getNextUpdate();
      // thisUpdate_ comes from producedAt, not from the single response, and the lifecycle is
      // nextUpdate minus producedAt. Example: producedAt 10:00 and nextUpdate 14:00 give 14400000
      // ms. Without a nextUpdate the lifecycle is -1, which newRevocationInfoAvailable treats as
      // unknown.
      thisUpdate_ = basicResponse_.getProducedAt();
      if (nextUpdate_ == null) {
    	  lifeCycleTime_ = -1L;
      } else {
    	  lifeCycleTime_ = nextUpdate_.getTime() - thisUpdate_.getTime();
      }
    } else {
   	  log_.error(transId, "Got the following ocsp response status: " + ocsp_.getResponseStatus() + " ("+ocsp_.getResponseStatusName()+")", null);
      throw new RevocationStoreException("Could not get a successfull ocsp response", null, getClass().getName()+":3");
    }
  }

  /**
   * {@inheritDoc}
   */
  public byte[] toByteArray() throws RevocationStoreException {
	  // Fails until a response has been read or set.
	  if (ocsp_ == null) {
		  throw new RevocationStoreException("OCSP not yet read", null, getClass().getName()+":1");
	  }
	  return ocsp_.getEncoded();
  }
  
  /**
   * {@inheritDoc}
   */
  public OCSPResponse getOCSPResponse() {
    return ocsp_;
  }

  /**
   * Constructs a <code>OCSPRevocationSourceImpl</code>-instance.
   * @param loadUrl The load url
   */
  public OCSPRevocationSourceImpl(String loadUrl) {
	  super("ocsp", loadUrl);
  }
}
