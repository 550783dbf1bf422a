package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.ldap.Handler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;

/**
 * <p>Class to retrieve crls by http or ldap.
 * 
 */
public class CRLRetriever implements RevocationInfoRetriever {

  /**
   * Default of 120000 ms (2 minutes).
   */
  protected int timeout_ = 2 * 60 * 1000; 

  protected static Log log_ = LogFactory.getLog("pki");


  /**
   * Sets the timeout for Revocation Info retrieval. 
   * 
   * @param timeout_ The new timeout in milliseconds.
   */
  public void setTimeout(int timeout_) {
    // Zero is allowed. Thread.join(0) then waits without limit for the download.
    if (timeout_ < 0)
      throw new IllegalArgumentException("Timeout for downloading revocation data must not be negative.");

    this.timeout_ = timeout_;
  }


  /**
   * Downloads a crl and stores it to the given CRLRevocationSource.
   * 
   * @param  rs_    The RevocationSource to be updated.
   * @param  requestSupplementalData_ Supplemental request data.
   * @param  id_ To be used for logging purposes. 
   * @throws  RevocationStoreException When the crl cannot be updated due
   *            to network problems or when the revocation source passed 
   *            is not of type crl.
   */
  public synchronized void update(RevocationSource rs_, 
    Collection requestSupplementalData_, TransactionId id_)
    throws RevocationStoreException {
    if (rs_ == null)
      throw new NullPointerException("RevocationSource parameter mustn't be null.");

    if (!rs_.getType().equals("crl"))
      throw new RevocationStoreException(rs_.getType()+" not supported.",
        null, getClass().getName()+":2");

    URL url = null;
    String uri = rs_.getUri();

    log_.info(id_,"Downloading crl from \""+uri+"\".",null);
 
    try {
      url = new URL(uri);
    } catch (MalformedURLException e) {
      log_.info(id_,"No ldap handler registered, trying IAIK version explicitely.",null);
      if (uri.toLowerCase().startsWith("ldap://")) {
        try {
          url = new URL(null,uri,new Handler());
        } catch (MalformedURLException e1) {
          log_.warn(id_,"Cannot retrieve crl from \""+rs_.getUri()+"\".", null);
          throw new RevocationStoreException("Cannot retrieve crl from \""+
            rs_.getUri()+"\".",e1,getClass().getName()+":3");
        }
      }
    }

    // The download runs in its own thread so the wait can be bounded by timeout_. An interrupt
    // ends the wait early and stays set on the calling thread.
    CRLRetrieverThread thread = new CRLRetrieverThread(this, rs_, url, id_);
    thread.start();
    try {
      thread.join(timeout_);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
    }
    // Cancel is called whether the thread finished or not.
    thread.cancel();

    if (!thread.isSuccessful()) {
      // the download did not complete: either an error or a timeout
      Throwable thr = thread.getError();
      // A recorded error takes precedence. Without one, an unsuccessful thread is treated as timed
      // out and aborted before the exception.
      if (thr != null) {
        log_.info(id_,"Error while downloading crl from \""+uri+
          "\".",null);
        throw new RevocationStoreException("Error while downloading "+
          "crl from \""+uri+"\".",thr,getClass().getName()+":4");
      } else { 
        thread.abort();
        log_.info(id_,"Connection timeout when trying to download "+
          "crl from \""+uri+"\".",null);
        throw new RevocationStoreException("Connection timeout when "+
          "trying to download crl from \""+uri+"\".",null,getClass().getName()+":5");
      }
    }

  }
}
