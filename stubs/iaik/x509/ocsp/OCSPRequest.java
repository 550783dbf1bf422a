// Stand-in for the outside toolkit: an OCSP request (RFC 6960).
package iaik.x509.ocsp;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * An unsigned OCSP request for one certificate.
 */
public class OCSPRequest {

  private final OCSPReq bc_;

  /**
   * Builds a request for one certificate.
   *
   * @param cert the certificate to ask about
   * @param issuer its issuer's certificate
   * @param hashAlgorithm the hash for the issuer name and key hashes of the CertID
   * @throws CodingException if the request cannot be built
   */
  public OCSPRequest(java.security.cert.X509Certificate cert,
      java.security.cert.X509Certificate issuer, AlgorithmID hashAlgorithm)
      throws CodingException {
    try {
      AlgorithmIdentifier alg = new DefaultDigestAlgorithmIdentifierFinder().find(
          new ASN1ObjectIdentifier(hashAlgorithm.getAlgorithm().getID()));
      CertificateID id = new CertificateID(
          new JcaDigestCalculatorProviderBuilder().build().get(alg),
          new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
      bc_ = new OCSPReqBuilder().addRequest(id).build();
    } catch (Exception e) {
      throw new CodingException("cannot build OCSP request: " + e.getMessage());
    }
  }

  /**
   * @return the DER encoding
   * @throws CodingException if encoding fails
   */
  public byte[] getEncoded() throws CodingException {
    try {
      return bc_.getEncoded();
    } catch (IOException e) {
      throw new CodingException(e.getMessage());
    }
  }

  /**
   * @param detailed true to list each request's CertID
   * @return the request as text
   */
  public String toString(boolean detailed) {
    Req[] r = bc_.getRequestList();
    StringBuffer sb = new StringBuffer("OCSP request for " + r.length + " certificate(s)");
    if (detailed) {
      for (int i = 0; i < r.length; i++) {
        CertificateID id = r[i].getCertID();
        sb.append("; serial ").append(id.getSerialNumber().toString(16))
            .append(", hash ").append(id.getHashAlgOID().getId())
            .append(", issuer name hash ").append(Util.toString(id.getIssuerNameHash(), ""))
            .append(", issuer key hash ").append(Util.toString(id.getIssuerKeyHash(), ""));
      }
    }
    return sb.toString();
  }

  /**
   * @return the request as text
   */
  public String toString() {
    return toString(false);
  }
}
