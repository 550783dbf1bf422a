package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.ocsp.OCSPRequest;

import java.util.Collection;
import java.util.Iterator;

/**
 * <p>
 * Class to retrieve current OCSP-Responses by http.
 * 
 */
public class OCSPRetriever implements RevocationInfoRetriever {


  /**
   * Default of 120000 ms (2 minutes).
   */
  protected int timeout_ = 2 * 60 * 1000; 

  protected static Log log_ = LogFactory.getLog("pki");


  /**
   * Zero is allowed and makes Thread.join wait without limit; negative values are rejected.
   */
  public void setTimeout(int timeout_) {
    if (timeout_ < 0)
      throw new IllegalArgumentException("Timeout for downloading revocation data must not be negative.");

    this.timeout_ = timeout_;
  }


  /**
   * Downloads an OCSPResponse and stores it to the given
   * OCSPRevocationSource.
   * 
   * @param  rs_   The RevocationSource to be updated.
   * @param requestSupplementalData_ Supplemental data of the request to be submitted.
   * @param  id_   To be used for logging purposes.
   * @throws RevocationStoreException
   */
  public synchronized void update(RevocationSource rs_, Collection requestSupplementalData_, TransactionId id_)
    throws RevocationStoreException {
    if (rs_ == null)
      throw new NullPointerException("RevocationSource parameter must not be null.");

    // The collection itself is mandatory. An empty collection or one without an OCSPRequest is
    // rejected below.
    if (requestSupplementalData_ == null)
      throw new NullPointerException("Supplemental request data must not be null.");

    if (!(rs_.getType().equals("ocsp"))) 
      throw new RevocationStoreException("RevocationSource of type \""+rs_.getType()+
        "\" is not supported by this OCSP retriever.", null,getClass().getName()+":2");

    OCSPRequest request = null;
    Object o;
    // The first OCSPRequest found is used; any other elements are ignored.
    Iterator iter = requestSupplementalData_.iterator();
    while (iter.hasNext()) {
      o = iter.next();
      if (o instanceof OCSPRequest) {
        request = (OCSPRequest) o;
        break;
      }
    }
    if (request == null)
      throw new RevocationStoreException(
        "SupplementalRequestData must contain an OCSP Request.",
          null,getClass().getName()+":3");

    // The request runs in its own thread so the wait is bounded by timeout_. An interrupt ends the
    // wait early and stays set on the calling thread.
    OCSPRetrieverThread thread = new OCSPRetrieverThread(this,rs_, request, id_);
    thread.start();
    try {
      thread.join(timeout_);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
    }
    thread.cancel();

    if (!thread.isSuccessful()) {
      // the download did not complete: either an error or a timeout
      Throwable thr = thread.getError();
      // A recorded error takes precedence. Otherwise the thread is treated as timed out and
      // aborted before throwing.
      if (thr != null) {
        log_.info(id_,"Error while downloading ocsp data from \""+rs_.getUri()+
          "\".",null);
        throw new RevocationStoreException("Error while downloading "+
          "ocsp data from \""+rs_.getUri()+"\".",thr,getClass().getName()+":4");
      } else { 
        thread.abort();
        log_.info(id_,"Connection timeout when trying to download "+
          "ocsp data from \""+rs_.getUri()+"\".",null);
        throw new RevocationStoreException("Connection timeout when "+
          "trying to download ocsp data from \""+rs_.getUri()+"\".",null,
          getClass().getName()+":5");
      }
    }  
  }


 
}
