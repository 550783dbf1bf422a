package iaik.pki.store.certstore.memory;

import iaik.pki.store.certstore.CertStoreException;

/**
 * Thrown by the memory cert store.
 */
public class MemoryCertStoreException extends CertStoreException {

  /**
   * @see iaik.pki.PKIException#PKIException(String, Throwable, String)
   */
  public MemoryCertStoreException(String message, Throwable throwable, String id) {
    super(message, throwable, id);
  }
}
