// Stand-in for the outside toolkit: a basic OCSP response (id-pkix-ocsp-basic).
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * A basic OCSP response: signed single responses plus the responder's certificates.
 */
public class BasicOCSPResponse implements Response {

  /** id-pkix-ocsp-basic, 1.3.6.1.5.5.7.48.1.1. */
  public static final ObjectID responseType = ObjectID.getObjectID("1.3.6.1.5.5.7.48.1.1");

  private static Provider provider_;

  private final BasicOCSPResp bc_;

  BasicOCSPResponse(BasicOCSPResp resp) {
    bc_ = resp;
  }

  private static synchronized Provider provider() {
    if (provider_ == null) {
      provider_ = Security.getProvider("BC");
      if (provider_ == null) {
        provider_ = new BouncyCastleProvider();
      }
    }
    return provider_;
  }

  /**
   * @return {@link #responseType}
   */
  public ObjectID getResponseType() {
    return responseType;
  }

  /**
   * @return producedAt
   */
  public Date getProducedAt() {
    return bc_.getProducedAt();
  }

  /**
   * @return all single responses
   */
  public SingleResponse[] getSingleResponses() {
    SingleResp[] r = bc_.getResponses();
    SingleResponse[] s = new SingleResponse[r.length];
    for (int i = 0; i < r.length; i++) {
      s[i] = new SingleResponse(r[i]);
    }
    return s;
  }

  /**
   * Finds the single response for a certificate by its serial number and its issuer's name and
   * key hashes (in the hash algorithm the response uses).
   *
   * @param cert the certificate
   * @param issuer the certificate's issuer
   * @return the single response, or null if the response has none for the certificate
   */
  public SingleResponse getSingleResponse(java.security.cert.X509Certificate cert,
      java.security.cert.X509Certificate issuer) {
    try {
      X509CertificateHolder issuerHolder = new JcaX509CertificateHolder(issuer);
      DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
      SingleResp[] r = bc_.getResponses();
      for (int i = 0; i < r.length; i++) {
        CertificateID id = r[i].getCertID();
        if (id.getSerialNumber().equals(cert.getSerialNumber())) {
          try {
            if (id.matchesIssuer(issuerHolder, digests)) {
              return new SingleResponse(r[i]);
            }
          } catch (Exception e) {
            // unsupported hash algorithm: this entry cannot be matched
          }
        }
      }
      return null;
    } catch (Exception e) {
      throw new IllegalArgumentException("cannot match issuer: " + e.getMessage());
    }
  }

  /**
   * @return the certificates included by the responder (empty if none)
   * @throws CertificateException if one cannot be parsed
   */
  public X509Certificate[] getCertificates() throws CertificateException {
    X509CertificateHolder[] h = bc_.getCerts();
    X509Certificate[] c = new X509Certificate[h.length];
    for (int i = 0; i < h.length; i++) {
      try {
        c[i] = new X509Certificate(h[i].getEncoded());
      } catch (java.io.IOException e) {
        throw new CertificateException(e.getMessage());
      }
    }
    return c;
  }

  /**
   * Checks the response's signature.
   *
   * @param key the responder's public key
   * @return true if the signature is valid, false if it is not (or is malformed)
   * @throws SignatureException if the key cannot be used for the signature algorithm
   */
  public boolean verify(PublicKey key) throws SignatureException {
    if ((key instanceof iaik.security.dsa.DSAPublicKey
        && ((iaik.security.dsa.DSAPublicKey) key).getParams() == null)
        || (key instanceof iaik.security.ecc.ecdsa.ECPublicKey
        && ((iaik.security.ecc.ecdsa.ECPublicKey) key).getParameter() == null)) {
      throw new SignatureException("public key has no domain parameters");
    }
    ContentVerifierProvider verifier;
    try {
      verifier = new JcaContentVerifierProviderBuilder().setProvider(provider()).build(key);
    } catch (OperatorCreationException e) {
      throw new SignatureException("cannot use key: " + e.getMessage());
    }
    try {
      return bc_.isSignatureValid(verifier);
    } catch (OCSPException e) {
      if (e.getCause() instanceof OperatorCreationException) {
        throw new SignatureException("cannot verify OCSP response: " + e.getMessage());
      }
      return false;
    }
  }
}
