package iaik.pki.certretriever;

import iaik.logging.TransactionId;
import iaik.pki.utils.Utils;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Thread to download a certificate.
 *
 * <p>If the download succeeded, {@link #isDownloaded() isDownloaded} is true.
 * If an error occurred, {@link #getError() getError} is not null.
 * If neither is the case, the download has not finished (yet).
 */
class CertDownloadThread extends Thread {

  // PUBLIC METHODS


  X509Certificate getCertificate() {
    return this.certificate;
  }


  boolean isDownloaded() {
    return this.downloaded;
  }


  Throwable getError() {
    return this.error;
  }


  // Action methods


  void closeStream() {
    try {
      if (this.stream!=null) {
        this.stream.close();
      }
    }
    catch (IOException ex) {
      //  Ignore it.
    }
  }


  /**
   * Only clears the flag. A download already reading continues, and run skips parsing if it has
   * not started yet.
   */
  void deactivate() {
    this.active=false;
  }


  /**
   * Interrupting alone may not end a blocked read, so the stream is also closed to unblock it.
   */
  void abort() {
    this.active=false;
    this.interrupt();
    this.closeStream();
  }


  // PROTECTED METHODS


  public void run() {
    this.stream=null;
    this.downloaded=false;
    try {
      // active is checked twice. An abort between opening and parsing skips the parse and just
      // closes the stream.
      if (this.active) {
        stream = Utils.openURLStream(this.location, this.url);
      }
      if (this.active) {
        this.certificate = new X509Certificate(this.stream);
        this.downloaded=true;
      }
      else {
        // closeStream may run twice, here and in finally. A null stream and IOException are both
        // tolerated.
        this.closeStream();
      }
    }
    catch (Throwable ex) {
      // Any Throwable is recorded, and downloaded stays false, so callers can tell an error from a
      // timeout.
      AuthorityInfoAccessRetriever.log_.debug(this.transactionId,
                                  "Cannot retrieve certificate.",
                                  null);
      this.error=ex;
    }
    finally {
      //  Just in case close the input stream.
      this.closeStream();
    }
  }


  // PROTECTED/PRIVATE CONSTRUCTORS


  CertDownloadThread(AuthorityInfoAccessRetriever retriever,
                     String location, URL url,
                     TransactionId tid) {
    super("AIARetrieverThread");
    this.retriever = retriever;
    this.location = location;
    this.url = url;
    this.transactionId = tid;

    // Starts active. Only deactivate or abort clear this flag.
    this.active=true;
  }


  // PROTECTED/PRIVATE VARS


  private final AuthorityInfoAccessRetriever retriever;


  //  Is download active or aborted.
  private volatile boolean active;


  //  Is the certificate downloaded.
  private volatile boolean downloaded;


  //  The certificate downloaded.
  private X509Certificate certificate;


  //  The exception if an error occurred.
  private volatile Throwable error;


  //  The URI to download the certificate from.
  private String location;


  //  The URL object to download the certificate from.
  private URL url;


  //  The inputstream connected to the connection.
  private volatile InputStream stream;


  //  The transactionId of the owner thread.
  private TransactionId transactionId;


}
