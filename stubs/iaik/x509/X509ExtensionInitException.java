// Stand-in for the outside toolkit: an extension that cannot be decoded.
package iaik.x509;

/**
 * Thrown when an extension is present but cannot be decoded.
 */
public class X509ExtensionInitException extends X509ExtensionException {

  /**
   * @param message the reason
   */
  public X509ExtensionInitException(String message) {
    super(message);
  }
}
