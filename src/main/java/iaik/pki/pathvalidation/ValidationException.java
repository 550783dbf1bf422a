package iaik.pki.pathvalidation;

import iaik.pki.PKIException;

/**
 * Thrown when a certificate chain cannot be validated.
 */
public class ValidationException extends PKIException {

  /**
   * @see iaik.pki.PKIException#PKIException(String, Throwable, String)
   */
  public ValidationException(String message, Throwable throwable, String id) {
    super(message, throwable, id);
  }
}
