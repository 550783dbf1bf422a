package iaik.pki.revocation;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.logging.TransactionId;
import iaik.pki.pathvalidation.ChainingModes;
import iaik.pki.pathvalidation.TrustResultImpl;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.utils.X500Normalizer;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertStatus;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.SingleResponse;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Checks the revocation status of a certificate with an OCSP responder: the responder named in
 * the certificate's AuthorityInfoAccess extension (id-ad-ocsp) is asked, or a supplemental OCSP
 * response that answers for the certificate is used. The signer of the response must be the
 * issuer or a responder certificate the issuer issued for OCSP signing (RFC 6960 4.2.2.2), and
 * it must be trusted by the {@link RevocationTrustProfile}.
 * <p>
 * The supplemental OCSP table ({@link SupplementalRevocationSources#getOcspRevocationSources()})
 * is not looked up by key: its values are {@link OCSPRevocationSource}s, and the first whose
 * response holds a single response for the certificate is used.
 */
public class OCSPCertificateStatusChecker extends BaseCertificateStatusChecker
  implements CertificateStatusChecker {

  /**
   * id-ad-ocsp (1.3.6.1.5.5.7.48.1), the access method of an OCSP responder.
   */
  protected final static ObjectID ID_AD_OCSP_ = ObjectID.getObjectID("1.3.6.1.5.5.7.48.1");

  /**
   * id-kp-OCSPSigning (1.3.6.1.5.5.7.3.9), the extended key usage of an OCSP responder.
   */
  protected final static String ID_KP_OCSP_SIGNING_ = "1.3.6.1.5.5.7.3.9";

  /**
   * The uri used when the certificate names no responder but a supplemental response is given.
   */
  protected final static String DUMMY_URI_ = "pki:dummy";

  /**
   * Returns the revocation status of the certificate from an OCSP response.
   *
   * @param certificate the certificate to check
   * @param issuer the issuer certificate of the checked certificate, must not be null
   * @param issuerPublicKey the issuer's public key (not used)
   * @param concernedDate the date the status is checked for; the certificate must be valid then
   * @param chainingMode "pkix": the signer of the response is checked at its download time;
   *   "chain": at its producedAt time
   * @param supplRevocationSources supplemental revocation sources, may be null
   * @param trustProfile decides whether the signer of the response is trusted, must not be null
   * @param profile the revocation profile (hash algorithm of the request, maximum age), must not
   *   be null
   * @param transId the transaction id for logging
   * @return the status: "Valid", "Invalid" or "Unknown"
   * @throws StatusCheckingException if the certificate cannot be checked by OCSP (not valid at
   *   the date, no responder, no supplemental response where only these are to be used)
   * @throws X509ExtensionException if the AuthorityInfoAccess extension cannot be read
   */
  public RevocationStatus getCertificateStatus(X509Certificate certificate, X509Certificate issuer,
    PublicKey issuerPublicKey, Date concernedDate, String chainingMode,
    SupplementalRevocationSources supplRevocationSources, RevocationTrustProfile trustProfile,
    RevocationProfile profile, TransactionId transId)
    throws StatusCheckingException, X509ExtensionException {

    log_.debug(transId, "Entering OCSPCertificateStatusChecker.", null);

    if (config_ == null) {
      throw new StatusCheckingException("Status checking not yet configured", null,
        getClass().getName() + ":1");
    }
    if (trustProfile == null) {
      throw new NullPointerException("Trust profile mustn't be null");
    }
    if (certificate == null) {
      throw new NullPointerException("Certificate mustn't be null");
    }
    if (concernedDate == null) {
      throw new NullPointerException("Concerned date mustn't be null");
    }
    if (profile == null) {
      throw new NullPointerException("Profile mustn't be null");
    }

    try {
      certificate.checkValidity(concernedDate);
    } catch (Exception ex) {
      log_.error(transId, "provided certificate not valid at " + concernedDate, ex);
      throw new StatusCheckingException("Certificate must be valid", ex,
        getClass().getName() + ":2");
    }
    if (issuer == null) {
      throw new StatusCheckingException("OCSP needs the issuer certificate", null,
        getClass().getName() + ":3");
    }
    if (!ChainingModes.PKIX_MODE.equals(chainingMode) && !ChainingModes.CHAIN_MODE.equals(chainingMode)) {
      throw new StatusCheckingException("Chaining mode " + chainingMode + " not supported.", null,
        getClass().getName() + ":4");
    }

    boolean useSupplOnly = false;
    OCSPRevocationSource supplSource = null;
    if (supplRevocationSources != null) {
      useSupplOnly = supplRevocationSources.useSupplementalRevocationSourcesOnly();
      Hashtable suppl = supplRevocationSources.getOcspRevocationSources();
      if (useSupplOnly && (suppl == null || suppl.isEmpty())) {
        throw new StatusCheckingException("Should use supplemental revocation sources only, but "
          + "no supplemental OCSP revocation sources available", null,
          getClass().getName() + ":5");
      }
      supplSource = findSupplementalSource(suppl, certificate, issuer, transId);
    }

    String uri = getResponderUri(certificate, transId);
    if (uri == null) {
      if (supplSource == null) {
        throw new StatusCheckingException("No OCSP responder for the certificate", null,
          getClass().getName() + ":6");
      }
      uri = DUMMY_URI_;
    } else if (supplSource != null) {
      // the URL is only important for revocation info tags
      supplSource.setUri(uri);
    }

    OCSPRequest request;
    try {
      AlgorithmID hash = profile.getOCSPRequestHashAlgorithm();
      if (hash == null) {
        hash = AlgorithmID.getAlgorithmID("SHA-1");
      }
      request = new OCSPRequest(certificate, issuer, hash);
    } catch (CodingException e) {
      throw new StatusCheckingException("Cannot create OCSP request", e,
        getClass().getName() + ":7");
    } catch (NoSuchAlgorithmException e) {
      throw new StatusCheckingException("Cannot create OCSP request", e,
        getClass().getName() + ":8");
    }

    RevocationSource source = null;
    try {
      List requestData = new ArrayList(1);
      requestData.add(request);
      source = revocationSourceStore_.getRevocationSource(uri, "ocsp", concernedDate,
        profile.getMaxRevocationAge(uri), certificate, supplSource, useSupplOnly, requestData,
        transId);
    } catch (RevocationStoreException ex) {
      log_.warn(transId, "Can't get OCSP response from " + uri, ex);
    }
    if (source == null) {
      log_.warn(transId, "Cannot get OCSP response from " + uri, null);
      return new UnknownStatus(concernedDate, "ServiceUnavailable");
    }
    if (!source.getType().equals("ocsp")) {
      throw new StatusCheckingException("Got invalid revocation source type from store", null,
        getClass().getName() + ":9");
    }
    OCSPRevocationSource ocspSource = (OCSPRevocationSource)source;
    BasicOCSPResponse response = ocspSource.getBasicResponse();

    Date trustDate = chainingMode.equals(ChainingModes.PKIX_MODE) ? ocspSource.getDownloadTime()
      : response.getProducedAt();
    if (trustDate == null) {
      trustDate = concernedDate;
    }

    TrustResult tr = validate(trustProfile, trustDate, response, issuer, supplRevocationSources,
      transId);
    BaseRevocationStatus status;
    if (!tr.isCertificateTrusted()) {
      log_.warn(transId, "OCSP response not trusted thus setting revocation status to unknown",
        null);
      status = new UnknownStatus(concernedDate, "Unspecified");
    } else {
      status = getCertificateStatus(response.getSingleResponse(certificate, issuer),
        concernedDate, transId);
    }
    status.addRevocationInfos(tr.getRevocationInfoList());
    status.addRevocationInfo(
      RevocationFactory.getInstance(transId).createRevocationInfo(certificate, source));
    return status;
  }

  /**
   * Maps the status of a single response onto a revocation status.
   *
   * @param single the single response for the certificate, null if the response has none
   * @param date the date the status is checked for
   * @param transId the transaction id for logging
   * @return the status
   */
  protected BaseRevocationStatus getCertificateStatus(SingleResponse single, Date date,
    TransactionId transId) {
    if (single == null) {
      log_.warn(transId, "OCSP response does not answer for the certificate", null);
      return new UnknownStatus(date, "ServiceError");
    }
    CertStatus certStatus = single.getCertStatus();
    log_.debug(transId, "OCSP certificate status: " + certStatus, null);
    switch (certStatus.getCertStatus()) {
      case CertStatus.GOOD:
        return new RevocationStatusGood(date);
      case CertStatus.REVOKED:
        // revoked after the concerned date: the certificate was still valid then
        if (certStatus.getRevocationTime().after(date)) {
          return new RevocationStatusGood(date);
        }
        int reason = certStatus.getRevocationReason();
        if (reason == 6) {
          return new UnknownStatus(date, "CertificateOnHold");
        } else if (reason < 0 || reason == 8 || reason >= RevocationStatusRevoked.ALL_ARRAY.length) {
          // no reason given (or none a revoked certificate can have)
          reason = 0;
        }
        return new RevokedStatus(date, reason, certStatus.getRevocationTime());
      default:
        return new UnknownStatus(date, "Unspecified");
    }
  }

  /**
   * Finds the signer of the response among the certificates it carries and the issuer of the
   * checked certificate: the first that is the issuer or its delegated responder, whose key
   * verifies the response and that the trust profile trusts.
   *
   * @return the trust result of the signer, or an untrusted result if there is none
   */
  protected TrustResult validate(RevocationTrustProfile profile, Date date,
    BasicOCSPResponse response, X509Certificate issuer, SupplementalRevocationSources suppl,
    TransactionId transId) throws StatusCheckingException {
    List candidates = new ArrayList();
    try {
      Collections.addAll(candidates, response.getCertificates());
    } catch (CertificateException e) {
      log_.warn(transId, "Cannot read the certificates of the OCSP response", e);
    }
    if (!candidates.contains(issuer)) {
      candidates.add(issuer);
    }

    for (Iterator it = candidates.iterator(); it.hasNext();) {
      X509Certificate candidate = (X509Certificate)it.next();
      if (!candidate.equals(issuer) && !isDelegatedResponder(candidate, issuer)) {
        log_.debug(transId, "Candidate " + candidate.getSubjectDN()
          + " is neither the issuer nor its OCSP responder.", null);
        continue;
      }
      TrustResult result = null;
      PublicKey key = candidate.getPublicKey();
      try {
        if (!checkParams(key)) {
          // domain parameters are inherited: the trust profile gives the key
          result = profile.isIssuerTrustedToIssueCRL(candidate, date, suppl, transId);
          key = (result != null && result.isCertificateTrusted()) ? result.getPublicKey() : null;
        }
        if (key != null && response.verify(key)) {
          if (result == null) {
            result = profile.isIssuerTrustedToIssueCRL(candidate, date, suppl, transId);
          }
          if (result != null && result.isCertificateTrusted()) {
            return result;
          }
        }
      } catch (SignatureException e) {
        log_.debug(transId, "Cannot verify the OCSP response", e);
      }
      log_.debug(transId, "Candidate " + candidate.getSubjectDN()
        + " not accepted as signer of the OCSP response.", null);
    }
    return new TrustResultImpl(false, null);
  }

  /**
   * Tells whether cert is named as issued by ca and carries the extended key usage
   * id-kp-OCSPSigning; its signature and validity are not checked here.
   *
   * @param cert the certificate of a responder
   * @param ca the CA the responder answers for
   * @return true if cert is, by name and key usage, a responder the CA delegated OCSP signing to
   */
  public static boolean isDelegatedResponder(X509Certificate cert, X509Certificate ca) {
    try {
      List extendedKeyUsage = cert.getExtendedKeyUsage();
      return extendedKeyUsage != null && extendedKeyUsage.contains(ID_KP_OCSP_SIGNING_)
        && X500Normalizer.getDefault().equals(cert.getIssuerDN(), ca.getSubjectDN());
    } catch (CertificateParsingException e) {
      return false;
    }
  }

  /**
   * @return the first supplemental OCSP source that answers for the certificate, or null
   */
  protected OCSPRevocationSource findSupplementalSource(Hashtable suppl,
    X509Certificate certificate, X509Certificate issuer, TransactionId transId) {
    if (suppl == null) {
      return null;
    }
    for (Iterator it = suppl.values().iterator(); it.hasNext();) {
      OCSPRevocationSource source = (OCSPRevocationSource)it.next();
      if (source.getBasicResponse().getSingleResponse(certificate, issuer) != null) {
        log_.debug(transId, "Found supplemental OCSP revocation source.", null);
        return source;
      }
    }
    return null;
  }

  /**
   * @return the first uri of an OCSP responder in the certificate's AuthorityInfoAccess
   *   extension, or null
   */
  protected String getResponderUri(X509Certificate certificate, TransactionId transId)
    throws X509ExtensionException {
    AuthorityInfoAccess aia = (AuthorityInfoAccess)certificate.getExtension(AuthorityInfoAccess.oid);
    if (aia == null) {
      return null;
    }
    for (Enumeration e = aia.getAccessDescriptions(); e.hasMoreElements();) {
      AccessDescription ad = (AccessDescription)e.nextElement();
      if (ad.getAccessMethod().equals(ID_AD_OCSP_)
        && ad.getAccessLocation().getType() == GeneralName.uniformResourceIdentifier) {
        return (String)ad.getAccessLocation().getName();
      }
    }
    log_.debug(transId, "No OCSP responder in AuthorityInfoAccess", null);
    return null;
  }
}
