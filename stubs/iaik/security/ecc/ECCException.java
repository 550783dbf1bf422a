// Stand-in for the outside toolkit: elliptic curve failure.
package iaik.security.ecc;

/**
 * Thrown on invalid elliptic curve data.
 */
public class ECCException extends Exception {

  /**
   * @param message the reason
   */
  public ECCException(String message) {
    super(message);
  }
}
