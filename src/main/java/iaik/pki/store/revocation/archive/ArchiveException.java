package iaik.pki.store.revocation.archive;

import iaik.pki.store.revocation.RevocationStoreException;

/**
 * Thrown by the revocation archives.
 */
public class ArchiveException extends RevocationStoreException {

  /**
   * @see iaik.pki.PKIException#PKIException(String, Throwable, String)
   */
  public ArchiveException(String message, Throwable throwable, String id) {
    super(message, throwable, id);
  }
}
