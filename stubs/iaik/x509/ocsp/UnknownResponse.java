// Stand-in for the outside toolkit: a response of a type the stand-in does not decode.
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;

/**
 * A response of which only the type is known.
 */
class UnknownResponse implements Response {

  private final ObjectID type_;

  UnknownResponse(ObjectID type) {
    type_ = type;
  }

  public ObjectID getResponseType() {
    return type_;
  }
}
