package iaik.pki.store.revocation.j15;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.ldap.Handler;
import iaik.pki.store.revocation.RevocationInfoRetriever;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Date;

/**
 * Downloads CRLs for a specific RevocationSource by connecting 
 * to the distribution point uri.
 * 
 */
public class CRLRetriever implements RevocationInfoRetriever {

  /** a timeout for downloading revocation information */
  protected int timeout_ = 120000;
	
  protected static Log log_ = LogFactory.getLog("pki");
  
  /**
   * Sets the timeout to the provided value. Half of the value is used as connect
   * timeout and half as read timeout.
   * @param timeout the timeout, must not be negative
   */
  public void setTimeout(int timeout) {
    if (timeout < 0) {
      throw new IllegalArgumentException("Timeout for downloading revocation data must not be negative.");
    }
    // Only half is stored because the value is applied to both connect and read. For example,
    // setTimeout(60000) gives 30000 ms each. Until this is called, each phase gets the full 120000
    // ms.
    timeout_ = timeout / 2;    
  }
  
  
  public void update(RevocationSource rev, Collection requestData, TransactionId tid) 
  	throws RevocationStoreException {
    
    if (rev == null) {
      throw new NullPointerException("RevocationSource parameter mustn't be null");
    }
    
    // Only sources of type "crl" are handled; anything else fails before a connection is opened.
    if (!(rev.getType().equals("crl"))) {
      throw new RevocationStoreException(
                rev.getType() + " not supported", 
                null,
                this.getClass().getName()+":1");
    }
    

    InputStream crlIn = null;
    String uri = rev.getUri();

    try {
      URL uriUrl = null;

      log_.info(tid, "Downloading crl from \"" + uri + "\".", null);

      // Try to build an URL using the default url handler factory;
      // if no handler for the ldap: protocol is registered,
      // the iaik ldap handler is used explicitly
      try {
        uriUrl = new URL(uri);
      } catch (MalformedURLException e) {
        log_.info(tid, "No ldap handler registered, trying iaik version explicitely", null);        
        if (uri.toLowerCase().startsWith("ldap://")) {
          uriUrl = new URL(null, uri, new Handler());
        }
      }

      // connect to the distribution point
      URLConnection con = uriUrl.openConnection();
      
      con.setConnectTimeout(timeout_);
      con.setReadTimeout(timeout_);

      crlIn = con.getInputStream();
      
      // read crl(s) from stream
      rev.readFrom(crlIn, tid);
      
      // store download time
      rev.setDownloadTime(new Date(System.currentTimeMillis()));
   } catch (SocketTimeoutException ste) {
     // This catch must stay ahead of the generic one, since SocketTimeoutException is an
     // IOException.
     log_.info(tid, "Timeout when trying to download crl from \"" + uri + "\".", null);
     throw new RevocationStoreException("Timeout when trying to download crl from \"" 
                 + uri + "\": " + ste.getMessage() + ".", null, getClass().getName() + ":2");
     
   } catch (Exception e) {
      log_.warn(tid, "Cannot retrieve crl", null);
      // Every other failure, including one from readFrom, is wrapped with its cause.
      throw new RevocationStoreException("Cannot retrieve crl from \"" + 
                  uri  + "\".", 
                  e, 
                  getClass().getName() + ":3");
    } finally {
      // Close errors are swallowed so they never replace the exception already being thrown.
      try {
        if (crlIn != null) {
          crlIn.close();
        }
      } catch (IOException e) {
      }
    }
  }
  

}
