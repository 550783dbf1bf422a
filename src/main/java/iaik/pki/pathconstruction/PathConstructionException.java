package iaik.pki.pathconstruction;

import iaik.pki.PKIException;

/**
 * Thrown when a certification path cannot be constructed.
 */
public class PathConstructionException extends PKIException {

  /**
   * @see iaik.pki.PKIException#PKIException(String, Throwable, String)
   */
  public PathConstructionException(String message, Throwable throwable, String id) {
    super(message, throwable, id);
  }
}
