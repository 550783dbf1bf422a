// Stand-in for the outside toolkit: ASN.1 encoding failure.
package iaik.asn1;

/**
 * Thrown when an ASN.1 structure cannot be encoded or built.
 */
public class CodingException extends Exception {

  /**
   * @param message the reason
   */
  public CodingException(String message) {
    super(message);
  }
}
