package iaik.pki.store.db2;

import iaik.pki.PKIException;

/**
 * This class defines an exception for the DB2Store.
 *
 */
public class DB2StoreException extends PKIException {
  /**
   * Reason, cause and code go to PKIException; this store passes null as cause when no underlying
   * exception exists.
   */
  public DB2StoreException(String reason, Throwable cause, String code) {
    super(reason,cause, code);
  }
}
