/*
 * Sends one OCSP request on its own thread and loads the reply into an OCSPRevocationSource. For
 * http URIs, run POSTs the DER-encoded request over HttpURLConnection, using the retriever's
 * timeout for both connect and read. It then checks the status code and content type, parses the
 * OCSPResponse and hands it to setOCSPResponse. Other protocols are read through URL.openStream
 * and readFrom. On success run sets succeeded; otherwise the Throwable is kept in error for the
 * retriever. running is checked before the work starts and again before results are stored, so
 * cancel or abort from another thread discards the results. The finally block closes every stream.
 */
package iaik.pki.store.revocation;

import iaik.asn1.CodingException;
import iaik.logging.TransactionId;
import iaik.utils.ASN1InputStream;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Internal class.
 * Used for multithreaded revocation info retrieval using @link OCSPRetriever.
 */

class OCSPRetrieverThread extends Thread
{
  final OCSPRetriever retriever;

  volatile boolean succeeded;
  volatile boolean running;

  /**
   * Volatile because abort reads it from another thread to disconnect an exchange that is blocked
   * in I/O.
   */
  volatile HttpURLConnection connection;
  OutputStream      requestStream;
  InputStream       responseStream;
  InputStream       dataStream;

  Throwable error;

  TransactionId transactionId;

  OCSPRequest request;
  OCSPRevocationSource source;

  boolean isSuccessful()
  {
    return succeeded;
  }


  Throwable getError()
  {
    return error;
  }


  /**
   * Closes the data stream first, then the response and request streams; each close method
   * swallows IOException.
   */
  void closeAll()
  {
    closeDataStream();
    closeStreams();
  }


  void closeStreams()
  {
    // One try covers both streams, so an IOException from the response stream skips closing the
    // request stream.
    try {
      if (responseStream != null) {
        responseStream.close();
      }
      if (requestStream != null) {
        requestStream.close();
      }
    }
    catch (IOException e) {
    }
  }


  void closeDataStream()
  {
    try {
      if (dataStream != null) {
        dataStream.close();
      }
    }
    catch (IOException e) {
    }
  }


  void cancel()
  {
    running = false;
  }


  /**
   * Also interrupts, closes the streams and disconnects so a thread blocked in I/O can fail. run
   * then records that failure in error.
   */
  void abort()
  {
    running = false;
    interrupt();
    closeAll();
    if (connection != null) {
      connection.disconnect();
    }
  }


  public void run()
  {
    dataStream = null;
    succeeded  = false;
    try {
      if (running) {
        String uri = source.getUri();
        OCSPRetriever.log_.info(transactionId, "Sending ocsp request to: "+uri+".", null);
        URL url = new URL(uri);
        String protocol = url.getProtocol();
        if (protocol.equalsIgnoreCase("http")) {
          OCSPResponse r = null;
          byte[] req = null;
          try {
            req = request.getEncoded();
          }
          catch (CodingException e) {
            throw new IOException("Request encoding error: "+e.getMessage());
          }
          // Set before any blocking I/O so that abort can disconnect it.
          connection = (HttpURLConnection)url.openConnection();
          connection.setConnectTimeout(retriever.timeout_);
          connection.setReadTimeout(retriever.timeout_);
          connection.setRequestProperty("Content-Type", "application/ocsp-request");
          connection.setRequestProperty("Accept", "application/ocsp-response");
          // The length comes from the encoded bytes; for example, a 120-byte request sends "120".
          connection.setRequestProperty("Content-Length", String.valueOf(req.length));
          connection.setDoOutput(true);
          requestStream = connection.getOutputStream();
          BufferedOutputStream reqStream = new BufferedOutputStream(requestStream);
          reqStream.write(req);
          reqStream.flush();
          int responseCode      = connection.getResponseCode();
          String responseMessage = connection.getResponseMessage();
          // Integer division lets codes 200 to 399 through, since 200/200 and 399/200 are 1;
          // 404/200 gives 2 and 199/200 gives 0, and both throw.
          if (responseCode/200 != 1) {
            OCSPRetriever.log_.error(transactionId, "Error connecting to \""+url+"\".", null);
            OCSPRetriever.log_.error(transactionId, "ResponseMessage: "+responseMessage+".", null);
            throw new RevocationStoreException("Cannot connect to OCSP responder.",
                                               null,
                                               this.getClass().getName()+":1");
          }
          else {
            // running is rechecked after the exchange so a cancelled thread stores nothing into
            // the source.
            if (running) {
              responseStream = null;
              // Only 2xx codes read a body; for a 3xx code such as 302, r stays null when handed
              // to the source.
              if ((responseCode/100) == 2) {
                String contentType = connection.getContentType();
                // The comparison ignores case and needs an exact match, so a content type that
                // carries parameters is rejected.
                if (!"application/ocsp-response".equalsIgnoreCase(contentType)) {
                  throw new IOException("Got response with invalid content type: "+contentType+".");
                }
                else {
                  responseStream = connection.getInputStream();
                  r = new OCSPResponse(new ASN1InputStream(new BufferedInputStream(responseStream)));
                }
              }
              source.setOCSPResponse(r, transactionId);
              source.setDownloadTime(AbstractRevocationSourceStore.getCurrentDate());
              succeeded = true;
            }
            else {
              closeStreams();
            }
          }
        }
        else {
          // Any non-http scheme falls through to a plain stream read, with no request sent and no
          // timeouts applied.
          OCSPRetriever.log_.info(transactionId, "Unsupported ocsp protocol (trying anyway): "+url.getProtocol()+".", null);
          dataStream = url.openStream();
          if (running) {
            source.readFrom(dataStream, transactionId);
            source.setDownloadTime(new Date());
            succeeded = true;
          }
          else {
            closeDataStream();
          }
        }
      }
    }
    catch (Throwable thr) {
      // The cause is kept in error, so getError returns it to the caller after the thread ends.
      OCSPRetriever.log_.debug(transactionId, "Cannot retrieve ocsp data.", null);
      error = thr;
    }
    finally {
      closeAll();
    }
  }


  OCSPRetrieverThread(OCSPRetriever retriever, RevocationSource source, OCSPRequest req, TransactionId id)
  {
    super("OCSPRetrieverThread");
    this.retriever = retriever;
    this.source    = (OCSPRevocationSource)source;
    this.request   = req;
    this.transactionId = id;
    running        = true;
  }


}
