// Stand-in for the outside toolkit: bad RFC 2253 name text.
package iaik.utils;

/**
 * Thrown when a distinguished name cannot be parsed or written as RFC 2253 text.
 */
public class RFC2253NameParserException extends Exception {

  /**
   * @param message the reason
   */
  public RFC2253NameParserException(String message) {
    super(message);
  }
}
