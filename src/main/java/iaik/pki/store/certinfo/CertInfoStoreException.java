package iaik.pki.store.certinfo;

import iaik.pki.PKIException;

/**
 * Thrown by the cert info store, e.g. when a certificate is no longer available.
 */
public class CertInfoStoreException extends PKIException {

  /**
   * @see iaik.pki.PKIException#PKIException(String, Throwable, String)
   */
  public CertInfoStoreException(String message, Throwable throwable, String id) {
    super(message, throwable, id);
  }
}
