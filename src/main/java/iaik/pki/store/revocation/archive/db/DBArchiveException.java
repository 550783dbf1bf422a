package iaik.pki.store.revocation.archive.db;

import iaik.pki.store.revocation.archive.ArchiveException;

/**
 * Failure of the database archive. Being an ArchiveException, it reaches callers of the Archive
 * interface unchanged.
 */
public class DBArchiveException extends ArchiveException {
  /**
   * 
   * @param message
   *          Description of the exception
   * @param cause
   *          Exception responsible for this one
   * @param errorCode
   *          Code for the error which caused this exception
   */
  public DBArchiveException(String message, Throwable cause, String errorCode) {
    super(message, cause, errorCode);
  }
}
