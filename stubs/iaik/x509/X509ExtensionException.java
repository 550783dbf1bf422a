// Stand-in for the outside toolkit: extension handling failure.
package iaik.x509;

/**
 * Thrown on errors with X.509 extensions.
 */
public class X509ExtensionException extends Exception {

  /**
   * @param message the reason
   */
  public X509ExtensionException(String message) {
    super(message);
  }
}
