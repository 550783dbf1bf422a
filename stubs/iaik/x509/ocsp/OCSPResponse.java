// Stand-in for the outside toolkit: an OCSP response (RFC 6960).
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/**
 * An OCSP response, read from its DER encoding.
 */
public class OCSPResponse {

  private static final String[] STATUS_NAMES = {
    "successful", "malformedRequest", "internalError", "tryLater", "4", "sigRequired",
    "unauthorized"
  };

  private final byte[] encoded_;
  private final int status_;
  private final Response response_;

  /**
   * Reads one DER encoded OCSP response.
   *
   * @param in the stream
   * @throws IOException if reading fails or the data is no OCSP response
   */
  public OCSPResponse(InputStream in) throws IOException {
    ASN1Primitive obj = new org.bouncycastle.asn1.ASN1InputStream(in).readObject();
    if (obj == null) {
      throw new EOFException("no OCSP response in stream");
    }
    try {
      org.bouncycastle.asn1.ocsp.OCSPResponse r =
          org.bouncycastle.asn1.ocsp.OCSPResponse.getInstance(obj);
      encoded_ = r.getEncoded(ASN1Encoding.DER);
      status_ = r.getResponseStatus().getIntValue();
      ResponseBytes rb = r.getResponseBytes();
      if (rb == null) {
        response_ = null;
      } else if (rb.getResponseType().equals(OCSPObjectIdentifiers.id_pkix_ocsp_basic)) {
        response_ = new BasicOCSPResponse(new BasicOCSPResp(
            org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(
                rb.getResponse().getOctets())));
      } else {
        response_ = new UnknownResponse(ObjectID.getObjectID(rb.getResponseType().getId()));
      }
    } catch (RuntimeException e) {
      throw new IOException("bad OCSP response: " + e.getMessage());
    }
  }

  /**
   * @return the response status, 0 = successful (RFC 6960)
   */
  public int getResponseStatus() {
    return status_;
  }

  /**
   * @return the name of the response status, e.g. "tryLater"
   */
  public String getResponseStatusName() {
    return status_ >= 0 && status_ < STATUS_NAMES.length ? STATUS_NAMES[status_]
        : String.valueOf(status_);
  }

  /**
   * @return the response ({@link BasicOCSPResponse} for the basic type), or null if none
   */
  public Response getResponse() {
    return response_;
  }

  /**
   * @return the DER encoding
   */
  public byte[] getEncoded() {
    return encoded_.clone();
  }

  /**
   * @return true if o is an OCSP response with the same encoding
   */
  public boolean equals(Object o) {
    return (o instanceof OCSPResponse) && Arrays.equals(encoded_, ((OCSPResponse) o).encoded_);
  }

  /**
   * @return a hash code over the encoding
   */
  public int hashCode() {
    return Arrays.hashCode(encoded_);
  }
}
