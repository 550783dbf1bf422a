package iaik.pki.store.certstore;

import iaik.pki.PKIException;

/**
 * Thrown by the cert stores.
 */
public class CertStoreException extends PKIException {

  /**
   * @see iaik.pki.PKIException#PKIException(String, Throwable, String)
   */
  public CertStoreException(String message, Throwable throwable, String id) {
    super(message, throwable, id);
  }
}
