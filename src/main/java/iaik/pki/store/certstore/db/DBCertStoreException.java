package iaik.pki.store.certstore.db;

import iaik.pki.store.certstore.CertStoreException;

/**
 * Thrown by the database cert stores.
 */
public class DBCertStoreException extends CertStoreException {

  /**
   * @see iaik.pki.PKIException#PKIException(String, Throwable, String)
   */
  public DBCertStoreException(String message, Throwable throwable, String id) {
    super(message, throwable, id);
  }
}
