package iaik.pki;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.pathconstruction.CertPathConstructor;
import iaik.pki.pathconstruction.ConstructionResult;
import iaik.pki.pathconstruction.DefaultConstructionParameters;
import iaik.pki.pathvalidation.ValidationFactory;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Validates certificates with the settings of a profile: it builds every path from the
 * certificate to a trust anchor of the profile's trust store, through the given intermediates,
 * the cert stores and, if the profile allows it, authority info access, and validates them until
 * one is valid.
 */
public class PKIModuleImpl implements PKIModule {

  /**
   * The log.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * The profile.
   */
  protected PKIProfile profile_;

  /**
   * The cert info store that represents all cert stores.
   */
  protected CertInfoStore certInfoStore_;

  /**
   * The path constructor.
   */
  protected CertPathConstructor pathConstructor_;

  /**
   * The factory of the chain validators.
   */
  protected ValidationFactory validationFactory_;

  /**
   * Creates a module.
   *
   * @param profile the profile, not null
   */
  public PKIModuleImpl(PKIProfile profile) {
    if (profile == null) {
      throw new NullPointerException("PKI profile must not be null.");
    }
    profile_ = profile;
  }

  public void setDefaultCertInfoStore(CertInfoStore store) {
    certInfoStore_ = store;
  }

  public void setPathConstructor(CertPathConstructor constructor) {
    pathConstructor_ = constructor;
  }

  public void setValidationFactory(ValidationFactory factory) {
    validationFactory_ = factory;
  }

  public PKIResult validateCertificate(Date date, X509Certificate endEntityCert,
    X509Certificate[] possibleIntermediateCerts, boolean[] requiredKeyUsages,
    TransactionId transactionId) throws PKIException {
    return validate(date, endEntityCert, possibleIntermediateCerts, null, requiredKeyUsages,
      transactionId);
  }

  public PKIResult validateCertificate(Date certificatGenerationDate,
    X509Certificate certificateToValidate, X509Certificate[] possibleIntermediateCertificates,
    X509CRL[] crlsToUse, OCSPResponse[] ocspResposnesToUse, boolean allowOnlineChecking,
    boolean[] keyUsage, TransactionId transactionId) throws PKIException {
    return validate(certificatGenerationDate, certificateToValidate,
      possibleIntermediateCertificates, RevocationFactory.getInstance(transactionId)
        .createSupplementalRevocationSources(crlsToUse, ocspResposnesToUse, !allowOnlineChecking,
          transactionId), keyUsage, transactionId);
  }

  /**
   * Builds the paths of the certificate and validates them until one is valid.
   */
  protected PKIResult validate(Date date, X509Certificate cert, X509Certificate[] intermediates,
    SupplementalRevocationSources sources, boolean[] requiredKeyUsages,
    TransactionId transactionId) throws PKIException {
    if (cert == null) {
      throw new NullPointerException("Certificate must not be null.");
    }
    if (date == null) {
      date = new Date();
    }
    if (profile_.getTrustStoreProfile() == null) {
      throw new PKIException("Cannot validate without a trust-store.", null,
        getClass().getName() + ":1");
    }
    TrustStore trustStore = TrustStoreFactory.getInstance(profile_.getTrustStoreProfile(),
      transactionId);
    CertInfo info = certInfoStore_.createCertInfo(cert, transactionId);
    // the trust anchors and the intermediates become known issuers
    for (Iterator iter = trustStore.getTrustedCertificates(transactionId).iterator(); iter.hasNext();) {
      certInfoStore_.createCertInfo((X509Certificate) iter.next(), transactionId);
    }
    for (int i = 0; intermediates != null && i < intermediates.length; i++) {
      certInfoStore_.createCertInfo(intermediates[i], transactionId);
    }
    ConstructionResult paths = pathConstructor_.constructCertPath(
      new DefaultConstructionParameters(info, trustStore, profile_.getUseAuthorityInfoAccess(),
        true, true), transactionId);
    log_.debug(transactionId, paths.getChainsCount() + " path(s) to a trust anchor found.", null);

    ValidationResult result = null;
    List chain = null;
    for (Iterator iter = paths.getChainIterator(); iter.hasNext();) {
      List candidate = (List) iter.next();
      ValidationResult candidateResult = validationFactory_.getValidator(profile_, transactionId)
        .validateChain(candidate, date, this, profile_, sources, transactionId);
      if (result == null || "VALID".equals(candidateResult.getStatus())) {
        result = candidateResult;
        chain = candidate;
      }
      if ("VALID".equals(result.getStatus())) {
        break;
      }
    }
    String failedReason = null;
    if (result == null) {
      failedReason = "NO CHAIN";
    } else if (!"VALID".equals(result.getStatus())) {
      failedReason = result.getFailedReason();
    } else if (!hasKeyUsages(cert, requiredKeyUsages)) {
      failedReason = "KEY USAGE";
    } else if (profile_.getAutoAddCertificates()) {
      addCertificates(chain, transactionId);
    }
    return new PKIResultImpl(failedReason, result);
  }

  /**
   * Tells whether the certificate allows every required key usage; a certificate without the
   * key usage extension allows all.
   */
  protected static boolean hasKeyUsages(X509Certificate cert, boolean[] required) {
    boolean[] keyUsage = cert.getKeyUsage();
    for (int i = 0; required != null && keyUsage != null && i < required.length; i++) {
      if (required[i] && (i >= keyUsage.length || !keyUsage[i])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Stores the certificates of the chain in the writeable cert store.
   */
  protected void addCertificates(List chain, TransactionId transactionId) throws PKIException {
    CertStore store = certInfoStore_.getWriteableCertStore(transactionId);
    if (store == null) {
      log_.warn(transactionId, "No writeable cert store to add the certificates to.", null);
      return;
    }
    for (Iterator iter = chain.iterator(); iter.hasNext();) {
      store.storeCertificate(((CertInfo) iter.next()).getCertificate(transactionId), transactionId);
    }
  }
}
