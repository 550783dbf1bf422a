package iaik.pki.store.revocation.j15;

import iaik.asn1.CodingException;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationInfoRetriever;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.utils.URLDecoder;
import iaik.pki.utils.URLEncoder;
import iaik.utils.ASN1InputStream;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

/**
 * Sends a OCSP request and parses the reply.
 * 
 */
public class OCSPRetriever implements RevocationInfoRetriever {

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
      // Half goes to connect and half to read, so 60000 becomes 30000 ms each. Until this is
      // called, each phase gets the full 120000 ms.
      timeout_ = timeout / 2;    
    }

	public void update(RevocationSource rev, Collection requestData, TransactionId tid) 
  	throws RevocationStoreException {

		if (rev == null) {
			throw new NullPointerException(
					"RevocationSource parameter must not be null.");
		}

		// requestData must carry the request that is posted to the responder.
		if (requestData == null) {
			throw new NullPointerException("Supplemental request data must not be null.");
		}
		
		if (!(rev.getType().equals("ocsp"))) {
			throw new RevocationStoreException("RevocationSource of type \"" + rev.getType() + "\" "
					+ "is not supported by this OCSP retriever.", 
					null,
					this.getClass().getName()+":1");
		}

    OCSPRequest req = null;
		// The first OCSPRequest found wins; all other elements are ignored.
		for (Iterator i = requestData.iterator(); i.hasNext(); ) {
			Object temp = i.next();
			if (temp instanceof OCSPRequest) {
				req = (OCSPRequest) temp;
				break;
			}
		}
		
		if (req == null) {
			throw new RevocationStoreException("SupplementalRequestData " +
                                         "must contain an OCSP Request.", 
                                         null,
                                         this.getClass().getName()+":2");
		}
		
	  InputStream in = null;
	  String uri = rev.getUri();

	  try {
	    log_.info(tid, "Sending ocsp request to: " + uri, null);
	    log_.debug(tid, "(ocsp request: " + req.toString(true) + ")", null);

	    URL url = new URL(uri);

	    // requests over HTTP are posted; other protocols are tried
	    // with a plain connection
	    if(url.getProtocol().equalsIgnoreCase("http")) {

	      OCSPResponse ocspResponse = null;

	      byte[] encodedRequest = null;

	      try {
	        encodedRequest = req.getEncoded();
	      }
	      catch(CodingException ce) {
	        throw new IOException("Request encoding error: " + ce.getMessage());
	      }

	      HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();

	      httpCon.setRequestProperty("Content-Type", "application/ocsp-request");
	      httpCon.setRequestProperty("Accept", "application/ocsp-response");
	      httpCon.setRequestProperty("Content-Length", String.valueOf(encodedRequest.length));

	      // Output must be enabled before getOutputStream can be used; this makes the call a POST.
	      httpCon.setDoOutput(true);
	      
          httpCon.setConnectTimeout(timeout_);
          httpCon.setReadTimeout(timeout_);
	      
	      OutputStream out = httpCon.getOutputStream();
	      BufferedOutputStream bos = new BufferedOutputStream(out);

	      bos.write(encodedRequest);
	      // The body must be flushed before getResponseCode, which completes the request.
	      bos.flush();

	      int responseCode = httpCon.getResponseCode();

	      String responseMessage = httpCon.getResponseMessage();

	      // accepts response codes 200 to 399
	      if ( ( responseCode / 200 ) != 1) {
	        // Integer division lets 200..399 through: 399/200 is 1, while 199/200 is 0 and 400/200
	        // is 2.
	        log_.error(tid, "Error connecting to \"" + url + "\".", null);
	        log_.error(tid, "ResponseMessage: " + responseMessage + ".", null);
	        // response code 404 or something like that
	        throw new RevocationStoreException("Error while downloading ocsp data from \""
	            + uri + "\".", null, this.getClass().getName()+":3");
	      }

	      String responseContentType = null;
	      
        // Only a 2xx body is parsed; a 3xx code leaves ocspResponse null when it is handed to the
        // source.
        if ((responseCode / 100) == 2) {
          responseContentType = httpCon.getContentType();
          
  	      // The match is exact apart from case, so a content type carrying parameters is rejected.
  	      if ("application/ocsp-response".equalsIgnoreCase(responseContentType)) {
 			    in = httpCon.getInputStream();
			    ASN1InputStream asn1In = new ASN1InputStream(new BufferedInputStream(in));
			    ocspResponse = new OCSPResponse(asn1In);
  	      } else {
  	        throw new IOException("Got response with invalid content type: " + responseContentType + ".");
  	      }
        }

	      ((OCSPRevocationSource) rev).setOCSPResponse(ocspResponse, tid);
	      rev.setDownloadTime(new Date(System.currentTimeMillis()));

	    } else {
	      log_.warn(tid, "Unsupported ocsp protocol (trying anyway) " + url.getProtocol(), null);
	      
	      // connect to the ocsp responder
	      URLConnection con = url.openConnection();
	      
	      con.setConnectTimeout(timeout_);
	      con.setReadTimeout(timeout_);
	      in = con.getInputStream();
	      
	      rev.readFrom(in, tid);
	      rev.setDownloadTime(new Date());
	    }

			} catch (SocketTimeoutException ste) {
			  // Timeouts are reported directly and are never retried with a re-encoded uri.
			  log_.info(tid, "Connection timeout when trying to download ocsp data from \"" 
		        + rev.getUri() + "\".", null);
			  throw new RevocationStoreException(
			      "Connection timeout when trying to download ocsp data from \"" 
				    + rev.getUri() + "\".", 
	        null, this.getClass().getName()+":4");
			} catch (Exception e) {
				// check if uri can be decoded using UTF-8
				String decodedUri = null;
				// Any other failure reaches here, including the RevocationStoreException for a bad
				// response code and parse errors.
				boolean throwEx = false;
				try {
				  // try utf8; a valid UTF-8 uri gives no reason to retry
					decodedUri = URLDecoder.decodeUTF8(uri);
					// A uri that already decodes as UTF-8 would be retried unchanged, so the
					// failure is final.
					throwEx = true;
				} catch (IOException ioe) {
				  try {
				    // uri contains Latin-1 symbols, re-encode with UTF-8
				    log_.info(tid, "Invalid UTF-8 encoding of responder url. Trying to decode ISO-8859-1 ...", null);
				    decodedUri = URLDecoder.decodeISO8859_1(uri);
				    log_.info(tid, "URL successfully decoded, now encoding UTF-8 ...", null);
				    // The re-encoded uri is UTF-8. If the retry fails too, decoding succeeds and
				    // the exception above ends the recursion after one retry.
				    decodedUri = URLEncoder.encode(decodedUri, "utf-8");
				  } catch (Exception ex) {
				    throwEx = true;
				  }
				}
				
				if (throwEx) {
				  log_.info(tid, "Cannot access ocsp responder", null);
          throw new RevocationStoreException("Cannot access ocsp responder.", 
                                             e, getClass().getName() + ":5");
				}
        
        // try again with re-encoded URI
        log_.info(tid, "Trying to access responder again ...", null);
        // The retry fills a new source built from decodedUri, whose response is handed to rev.
        RevocationSource retrySource = RevocationFactory.getInstance(tid).createRevocationSource(decodedUri, "ocsp");
        update(retrySource, requestData, tid);
        ((OCSPRevocationSource) rev).setOCSPResponse(((OCSPRevocationSource) retrySource).getOCSPResponse(), tid);
        rev.setDownloadTime(retrySource.getDownloadTime());
			} finally {
				// Both branches assign in. Close errors are swallowed so they never mask the
				// exception in flight.
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException ioe) {
				}
			}
	}

}
