/*
 * Downloads one CRL on its own thread. run opens the source's URI through Utils.openURLStream,
 * parses the data into the CRLRevocationSource, stamps the download time and sets succeeded; any
 * Throwable is kept in error instead. The running flag starts true in the constructor, and cancel
 * or abort from another thread clears it to stop the work. abort also interrupts the thread and
 * closes the stream so that a blocked read fails, and the finally block closes the stream on every
 * path.
 */
package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.pki.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Internal class.
 * Used for multithreaded revocation info retrieval using @link CRLRetriever.
 */

class CRLRetrieverThread extends Thread
{
  final CRLRetriever retriever;

  volatile boolean succeeded;
  volatile boolean running;

  InputStream  dataStream;

  Throwable    error;

  TransactionId  transactionId;

  URL            url;
  CRLRevocationSource source;

  boolean isSuccessful()
  {
    return succeeded;
  }


  Throwable getError()
  {
    return error;
  }


  void cancel()
  {
    running = false;
  }


  void closeStream()
  {
    try {
      if (dataStream != null) {
        dataStream.close();
      }
    }
    catch (IOException e) {
    }
  }


  void abort()
  {
    running = false;
    interrupt();
    closeStream();
  }


  public void run()
  {
    dataStream = null;
    succeeded  = false;
    try {
      // running is checked both before opening and before reading, so a cancel that arrives while
      // the connection opens skips the read.
      if (running) {
        dataStream = Utils.openURLStream(source.getUri(), url);
      }
      if (running) {
        source.readFrom(dataStream, transactionId);
        source.setDownloadTime(AbstractRevocationSourceStore.getCurrentDate());
        succeeded = true;
      }
      else {
        closeStream();
      }
    }
    catch (Throwable thr) {
      CRLRetriever.log_.debug(transactionId, "Cannot retrieve crl.", null);
      error = thr;
    }
    finally {
      closeStream();
    }
  }


  CRLRetrieverThread(CRLRetriever retriever, RevocationSource source, URL url, TransactionId id)
  {
    super("CRLretrieverThread");
    this.retriever = retriever;
    this.source    = (CRLRevocationSource)source;
    this.url       = url;
    this.transactionId = id;
    running        = true;
  }

}
