package iaik.pki.revocation;

import iaik.pki.PKIException;

/**
 * Thrown when the revocation status of a certificate cannot be checked.
 */
public class StatusCheckingException extends PKIException {

  /**
   * @see iaik.pki.PKIException#PKIException(String, Throwable, String)
   */
  public StatusCheckingException(String message, Throwable throwable, String id) {
    super(message, throwable, id);
  }
}
