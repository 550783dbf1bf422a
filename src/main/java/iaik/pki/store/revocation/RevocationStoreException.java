package iaik.pki.store.revocation;

import iaik.pki.PKIException;

/**
 * Thrown by the revocation source stores and retrievers.
 */
public class RevocationStoreException extends PKIException {

  /**
   * @see iaik.pki.PKIException#PKIException(String, Throwable, String)
   */
  public RevocationStoreException(String message, Throwable throwable, String id) {
    super(message, throwable, id);
  }
}
