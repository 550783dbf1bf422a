package iaik.pki.store.truststore;

import iaik.pki.PKIException;

/**
 * Thrown by the trust stores.
 */
public class TrustStoreException extends PKIException {

  /**
   * @see iaik.pki.PKIException#PKIException(String, Throwable, String)
   */
  public TrustStoreException(String message, Throwable throwable, String id) {
    super(message, throwable, id);
  }
}
