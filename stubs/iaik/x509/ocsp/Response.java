// Stand-in for the outside toolkit: the response inside an OCSP response.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;

/**
 * The typed response carried by a successful {@link OCSPResponse}.
 */
public interface Response {

  /**
   * @return the response type, e.g. {@link BasicOCSPResponse#responseType}
   */
  ObjectID getResponseType();
}
