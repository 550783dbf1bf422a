package iaik.pki.pathvalidation;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIModule;
import iaik.pki.revocation.OCSPCertificateStatusChecker;
import iaik.pki.revocation.RevocationTrustProfile;
import iaik.pki.revocation.StatusCheckingException;
import iaik.pki.revocation.TrustResult;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.utils.X500Normalizer;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.security.PublicKey;
import java.util.Date;

/**
 * Decides whether the signer of revocation information about a certificate is trusted: the
 * issuer of the certificate is, with the key the chain validation computed for it; so is an OCSP
 * responder certificate the issuer issued (extended key usage id-kp-OCSPSigning, valid at the
 * date); any other signer is trusted if the PKI module finds it valid.
 */
public class RevocationTrustProfileImpl implements RevocationTrustProfile {

  /**
   * The info of the issuer of the certificate being checked.
   */
  protected CertInfo issuerInfo_;

  /**
   * The working key of the issuer.
   */
  protected PublicKey issuerKey_;

  /**
   * The module that validates other signers.
   */
  protected PKIModule pkiModule_;

  /**
   * Creates the profile.
   *
   * @param issuerInfo the info of the issuer of the certificate being checked
   * @param issuerKey the working key of the issuer
   * @param pkiModule the module that validates other signers, may be null
   */
  public RevocationTrustProfileImpl(CertInfo issuerInfo, PublicKey issuerKey, PKIModule pkiModule) {
    issuerInfo_ = issuerInfo;
    issuerKey_ = issuerKey;
    pkiModule_ = pkiModule;
  }

  public TrustResult isIssuerTrustedToIssueCRL(X509Certificate issuer, Date date,
    SupplementalRevocationSources sources, TransactionId transactionId)
    throws StatusCheckingException {
    X509Certificate ca = getIssuer(transactionId);
    if (ca.equals(issuer)) {
      return new TrustResultImpl(true, issuerKey_);
    }
    if (isOCSPResponderOf(ca, issuer, date)) {
      return new TrustResultImpl(true, KeyHandler.getKey(issuer.getPublicKey(), issuerKey_,
        transactionId));
    }
    if (pkiModule_ == null) {
      return new TrustResultImpl(false, null);
    }
    try {
      boolean valid = pkiModule_.validateCertificate(date, issuer, new X509Certificate[] {ca},
        null, transactionId).isCertificateValid();
      return new TrustResultImpl(valid, valid ? issuer.getPublicKey() : null);
    } catch (PKIException e) {
      throw new StatusCheckingException("Cannot validate the signer of revocation information.",
        e, getClass().getName() + ":2");
    }
  }

  /**
   * Returns the issuer of the certificate being checked if its name is the given one.
   */
  public X509Certificate[] getIssuerCertificate(Name issuer, AuthorityKeyIdentifier aki,
    Date date, TransactionId transactionId) throws StatusCheckingException {
    X509Certificate ca = getIssuer(transactionId);
    if (X500Normalizer.getDefault().equals(issuer, ca.getSubjectDN())) {
      return new X509Certificate[] {ca};
    }
    return new X509Certificate[0];
  }

  /**
   * Tells whether cert is an OCSP responder certificate issued by ca: issued under its name,
   * signed with its working key, with the extended key usage id-kp-OCSPSigning, valid at date.
   */
  protected boolean isOCSPResponderOf(X509Certificate ca, X509Certificate cert, Date date) {
    try {
      if (!OCSPCertificateStatusChecker.isDelegatedResponder(cert, ca)) {
        return false;
      }
      cert.verify(issuerKey_);
      cert.checkValidity(date);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * @return the certificate of the issuer of the certificate being checked
   */
  protected X509Certificate getIssuer(TransactionId transactionId)
    throws StatusCheckingException {
    try {
      return issuerInfo_.getCertificate(transactionId);
    } catch (CertInfoStoreException e) {
      throw new StatusCheckingException("Issuer certificate no longer available.", e,
        getClass().getName() + ":1");
    }
  }
}
