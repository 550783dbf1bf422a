package iaik.pki.revocation;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.pathvalidation.ChainingModes;
import iaik.pki.pathvalidation.TrustResultImpl;
import iaik.pki.store.revocation.CRLRevocationSource;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.CRLDistPointsSyntax;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.ReasonCode;

import java.security.PublicKey;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CRLCertificateStatusChecker extends BaseCertificateStatusChecker implements CertificateStatusChecker {

	/** constant for "reasons not included" (value -1). */
	protected final static int reasonCodeUnspecified_ = -1;

	/** constant for "all flags" */
	protected final static int ALL_REASONS_ = 511;

	/**
	 * Validate trust into the authority which has issued this CRL.
	 * <ul>
	 * <li>If the issuer certificate is already known from the CRL source, the trust profile is asked
	 * whether this issuer is trusted to issue CRLs.
	 * <li>Otherwise the issuer candidates are obtained from the trust profile (using the CRL issuer name
	 * and the authority key identifier); the first candidate whose key verifies the CRL signature and
	 * which is trusted is set as issuer of the CRL source.
	 * </ul>
	 *
	 * @param profile The trust profile used for validation.
	 * @param date The point in time used for checking the issuer trust.
	 * @param crlSource the CRL revocation source to be validated.
	 * @param supplSources supplemental revocation sources, may be null.
	 * @param transactionId A transaction ID which will be logged with all logging messages related to that
	 *   call.
	 * @exception StatusCheckingException if the CRL has not been read yet.
	 * @return A TrustResult wrapping either <i>true</i> if the CRL was signed by a trusted
	 *   issuer, or <i>false</i>.
	 */
protected TrustResult validate(final RevocationTrustProfile profile,
			final Date date,
			final CRLRevocationSource crlSource,
			final SupplementalRevocationSources supplSources,
			final TransactionId transactionId)
			throws StatusCheckingException {

		if (crlSource == null) {
			throw new NullPointerException("crlSource must not be null");
		}

		final X509CRL crl = crlSource.getCRL();

		X509Certificate issuerCert = crlSource.getIssuer();

		if (crl == null) {
			throw new StatusCheckingException("Crl not yet read", null,
				(getClass().getName() + ":12"));
		}

		X509Certificate[] candidateCerts = null;

		if (issuerCert != null) {
			return profile.isIssuerTrustedToIssueCRL(issuerCert, date, supplSources, transactionId);
		}

		AuthorityKeyIdentifier aki = null;
		try {
			aki = (AuthorityKeyIdentifier)crl.getExtension(AuthorityKeyIdentifier.oid);
		} catch (X509ExtensionInitException e) {
			log_.info(transactionId, "Can't get authority key identifier", e);
		}

		candidateCerts = profile.getIssuerCertificate(
				(Name)crl.getIssuerDN(), aki, date, transactionId);

		log_.debug(transactionId, "Found " + candidateCerts.length + " crl issuer candidate(s)", null);

		boolean result = false;
		TrustResult subResult = null;
		PublicKey verifyKey = null;

		for (int i = 0, max = candidateCerts.length; i < max; i++) {

			subResult = new TrustResultImpl(false, null);
			verifyKey = null;
			result = false;

			issuerCert = candidateCerts[i];

			log_.debug(transactionId, "Checking issuer candidate number " + (i + 1)
				 + ": " + issuerCert.getSubjectDN() + ", " + issuerCert.getSerialNumber(), null);

			try {
				verifyKey = issuerCert.getPublicKey();
				// true as long as the trust check has not been performed for this candidate
				boolean checkCert = true;

				if (!checkParams(verifyKey)) {

					log_.debug(transactionId, "Domain parameters are not included, "
							+ "performing trust check first", null);

					subResult = profile.isIssuerTrustedToIssueCRL(issuerCert, date, supplSources, transactionId);

					checkCert = false;

					if (subResult == null) {
						log_.warn(transactionId, "Unexpected null result from trust profile", null);
						verifyKey = null;
					}
					else {
						if (subResult.isCertificateTrusted()) {
							result = true;
							verifyKey = subResult.getPublicKey();
						}
						else {
							verifyKey = null;
						}
					}
				}

				if (verifyKey != null) {
					try {
						crl.verify(verifyKey);
					} catch (SignatureException e) {
						issuerCert = null;
						log_.debug(transactionId, "Signature invalid", e);
					}

					if (issuerCert != null) {
						if (checkCert) {
							subResult = profile.isIssuerTrustedToIssueCRL(issuerCert,
									date, supplSources, transactionId);

							if (subResult == null) {
								log_.warn(transactionId, "Unexpected null result from trust profile", null);
								if (i == max - 1) {
									crlSource.setIssuer(issuerCert);
									break;
								}
							}
							else if (subResult.isCertificateTrusted()) {
								result = true;
								crlSource.setIssuer(issuerCert);
								break;
							}
							else {
								if (i == max - 1) {
									crlSource.setIssuer(issuerCert);
									break;
								}
							}
						}
						else {
							crlSource.setIssuer(issuerCert);
							break;
						}
					}
				}
			}
			catch (Exception e) {
				issuerCert = null;
				log_.warn(transactionId, "Cannot verify signature", e);
			}

			log_.debug(transactionId, "Issuer candidate number " + (i + 1) + " ("
					+ candidateCerts[i].getSubjectDN() + ", "
					+ candidateCerts[i].getSerialNumber() + ") not accepted as CRL issuer.", null);
		}

		if (issuerCert == null) {
			log_.warn(transactionId, "CRL issuer certificate not found", null);
			TrustResultImpl tr = new TrustResultImpl(false, null);
			if (subResult != null) {
				tr.setRevocationInfoList(subResult.getRevocationInfoList());
			}
			return tr;
		}

		TrustResultImpl tr = new TrustResultImpl(result, verifyKey);
		if (subResult != null) {
			tr.setRevocationInfoList(subResult.getRevocationInfoList());
		}
		return tr;
	}


	protected TrustResult isTrustedCrl(
			final CRLRevocationSource crlSource,
			final CrlDistributionPoint distrPoint,
			final X509Certificate mainCert,
			final RevocationTrustProfile profile,
			final Date date,
			final String chainingMode,
			final SupplementalRevocationSources supplSources,
			final TransactionId transactionId)
			throws StatusCheckingException {

		TrustResult result = null;

		final X509CRL crl = crlSource.getCRL();
		final Name crlIssuerName = (Name)crl.getIssuerDN();
		final Name mainCertIssuerName = (Name)mainCert.getIssuerDN();

		// Date to use as concernedDate for CRL issuer trust check
		Date concernedDateForIssuerTrustCheck = null;

		// Used only for logging
		String originOfChainingModeDate = "download time";

		if (chainingMode.equals(ChainingModes.PKIX_MODE)) {
			concernedDateForIssuerTrustCheck = crlSource.getDownloadTime();
		}
		else if (chainingMode.equals(ChainingModes.CHAIN_MODE)) {
			originOfChainingModeDate = "thisUpdate";
			concernedDateForIssuerTrustCheck = crl.getThisUpdate();
		}
		else {
			final String errorMsg = "Chaining mode" + chainingMode + "not supported.";
			log_.error(transactionId, errorMsg, null);
			throw new StatusCheckingException(errorMsg, null,
					(getClass().getName() + ":11"));
		}
		// fallback to original concernedDate if no trust check concerned date is available
		if (concernedDateForIssuerTrustCheck == null) {
			concernedDateForIssuerTrustCheck = date;
			log_.debug(transactionId, "Chaining mode is \"" + chainingMode + "\", but no CRL " + originOfChainingModeDate + " available. Using original date (" + concernedDateForIssuerTrustCheck + ") for checking CRL issuer trust.", null);
		}
		else {
			log_.debug(transactionId, "Chaining mode is \"" + chainingMode + "\", using CRL " + originOfChainingModeDate + " (" + concernedDateForIssuerTrustCheck + ") for checking CRL issuer trust.", null);
		}

		if (crl.getVersion() == 1) {
			// special case for version 1: do not perform all the checks.
			log_.info(transactionId, "Version 1 CRL, do not perform checks", null);
			result = validate(profile, concernedDateForIssuerTrustCheck, crlSource, supplSources, transactionId);
		}
		else {
			// if the two names are identical, then we know this is a "normal" CRL,
			// and it should be trusted as long as it is issued from the
			// certificate authority itself. (should be, but the explicit check is
			// done by validate()) Now, if it is an indirect CRL, we need to
			// ensure that this is the intent by the issuer.
			try {
				final String crlIssuerNameStr = crlIssuerName.getRFC2253String();

				if (!crlIssuerNameStr.equals(mainCertIssuerName.getRFC2253String())) {
					// if the issuingDistributionPoint is present,
					// ensure that indirectCrl is true
					IssuingDistributionPoint idpExt = (IssuingDistributionPoint)crl.getExtension(IssuingDistributionPoint.oid);
					if (idpExt != null) {
						if (!idpExt.getIndirectCRL()) {
							log_.warn(transactionId, "CRL should be marked as indirect CRL, thus rejecting", null);
							result = new TrustResultImpl(false, null);
						}
						else {

							if (distrPoint.getIsAlternativeDistributionPoint()) {
								log_.debug(transactionId, "Alternative distribution point, thus not checking requirements for indirect CRLs", null);
								result = validate(profile, concernedDateForIssuerTrustCheck, crlSource, supplSources, transactionId);
							}
							else {
								final String idpIssuer = distrPoint.getIssuerRFC2253Name();
								// check whether distr point issuer
								// equals crl issuer
								if (idpIssuer != null) {
									if (idpIssuer.equals(crlIssuerNameStr)) {
										result = validate(profile, concernedDateForIssuerTrustCheck, crlSource, supplSources, transactionId);
									}
									else {
										log_.warn(transactionId, "CRL issuer DN and distributionpoint issuer DN don't match", null);
										result = new TrustResultImpl(false, null);
									}
								}
								else {
									log_.warn(transactionId, "Indirect CRLs must have the crlIssuer set", null);
									result = new TrustResultImpl(false, null);
								}
							}
						}
					}
					else {
						log_.warn(transactionId, "CRL is an indirect CRL, but \"issuingDistributionPoint\" extension not present", null);
						result = validate(profile, concernedDateForIssuerTrustCheck, crlSource, supplSources, transactionId);
					}
				}
				else {
					result = validate(profile, concernedDateForIssuerTrustCheck, crlSource, supplSources, transactionId);
				}
			}
			catch (RFC2253NameParserException e) {
				log_.error(transactionId, "Error checking CRL.", e);
				throw new StatusCheckingException("CRL error", e,
					(getClass().getName() + ":8"));
			}
			catch (X509ExtensionInitException e) {
				log_.error(transactionId, "Error checking CRL.", e);
				throw new StatusCheckingException("CRL error", e,
					(getClass().getName() + ":9"));
			}
		}

		return result;
	}


	/**
	 * Get status of certificate as given in the provided crl.
	 *
	 * @param cert certificate to be looked up in the crl
	 * @param crl  certificate revocation list
	 * @param date the point in time for which the status is computed
	 * @param transId a transaction id which will be included
	 *        in any log message written from this method call.
	 * @return a RevocationStatus object representing the result
	 */
	protected BaseRevocationStatus getCertificateStatus(X509Certificate cert, X509CRL crl, Date date, TransactionId transId) {

		BaseRevocationStatus result = null;

		try {
			RevokedCertificate revoked = crl.containsCertificate(cert);
			if (revoked != null) {
				log_.debug(transId, "certificate on crl", null);
				ReasonCode reasonCode
					= (ReasonCode)revoked.getExtension(ReasonCode.oid);

				// if revocation date is after the concerned date, it doesn't matter since
				// the certificate was still valid at the time.
				if (revoked.getRevocationDate().after(date)) {
					String reasonName = "no reason code included";
					if (reasonCode != null) {
						int codeValue = reasonCode.getReasonCode();
						if (codeValue < 0 || codeValue >= RevocationStatusRevoked.ALL_ARRAY.length) {
							reasonName = "unexpected reason code " + codeValue;
						}
						else {
							reasonName = RevocationStatusRevoked.ALL_ARRAY[codeValue];
						}
					}
					log_.info(transId, "certificate revoked at " + revoked.getRevocationDate() + " (reason: " + reasonName + "), but valid at " + date, null);
					result = new RevocationStatusGood(date);
				}
				else {
					if (reasonCode != null) {
						int reasonCodeInt = reasonCode.getReasonCode();
						log_.debug(transId, "certificate revoked, reason code " + reasonCodeInt, null);
						// 6: certificateHold
						if (reasonCodeInt == 6) {
							result = new UnknownStatus(date, "CertificateOnHold");
						}
						// 8: removeFromCRL
						else if (reasonCodeInt == 8) {
							// this should never happen; log and set status to unknown.
							log_.error(transId, "got unexpected removeFromCRL reason code, setting status to unknown", null);
							result = new UnknownStatus(date, "ServiceError");
						}
						else {
							result = new RevokedStatus(date, reasonCodeInt, revoked.getRevocationDate());
						}
					}
					else {
						result = new RevokedStatus(date, 0, revoked.getRevocationDate());
					}
				}
			}
			else {
				log_.debug(transId, "certificate not on crl", null);
				result = new RevocationStatusGood(date);
			}
		} catch (X509ExtensionInitException e) {
			log_.error(transId, "Failed investigating the CRL.", e);
			result = new UnknownStatus(date, "ServiceError");
		}

		return result;
	}



	/**
	 * Creates a map mapping from the reason flags of a distribution point to the CrlDistributionPoint
	 * object. If alternative distribution points are configured for the certificate, only these are used;
	 * otherwise the CRLDistributionPoints extension of the certificate is evaluated.
	 *
	 * Distribution points which cannot be handled are logged, but not handled otherwise.
	 *
	 * @param certificate checked certificate
	 * @param issuerCertificate the issuer certificate of the checked certificate - used to
	 *   resolve distribution points from the alternative distribution point configuration.
	 * @param concernedDate the concerned date.
	 * @param transId the transaction id used tracking down this status check
	 * @return a Hashtable containing the CrlDistributionPoint objects keyed by their reason flags
	 */
	protected java.util.Map createReasonCodeToDistributionPointMap(final X509Certificate certificate,
			final X509Certificate issuerCertificate, final Date concernedDate, final TransactionId transId)
			throws StatusCheckingException, X509ExtensionInitException {

		if (certificate == null) {
			throw new NullPointerException("Argument \"certificate\" must not be null.");
		}

		Set alternativeDistrPoints = config_.getAlternativeDistributionPoints(certificate, issuerCertificate, concernedDate);

		if (alternativeDistrPoints == null) {
			alternativeDistrPoints = Collections.EMPTY_SET;
		}

		Hashtable distrPoints = new Hashtable(1);

		if (alternativeDistrPoints.isEmpty()) {

			CRLDistPointsSyntax cdpSyntax = (CRLDistributionPoints)certificate.getExtension(CRLDistributionPoints.oid);
			iaik.asn1.structures.DistributionPoint dp = null;

			if (cdpSyntax != null) {
				Enumeration e = cdpSyntax.getDistributionPoints();
				while (e.hasMoreElements()) {
					dp = (iaik.asn1.structures.DistributionPoint)e.nextElement();
					try {
						CrlDistributionPoint cdp = new CrlDistributionPoint(dp, transId);
						distrPoints.put(new Integer(cdp.getReasonFlags()), cdp);
					}
					catch (StatusCheckingException ex) {
						log_.error(transId, "Can handle this crl distribution point", ex);
					}
				}
			}
		}
		else {
			Iterator it = alternativeDistrPoints.iterator();
			DistributionPoint realDistrPoint;
			while (it.hasNext()) {
				realDistrPoint = (DistributionPoint)it.next();
				if (realDistrPoint.getType().equals("crl")) {
					CRLDistributionPoint crlDistrPoint = (CRLDistributionPoint)realDistrPoint;
					final String distrPointUrl = crlDistrPoint.getUri();
					if (distrPointUrl == null)
					{
						log_.warn(transId, "alternative distribution point url for certificate " + certificate + " is null, thus ignoring", null);
					}
					else
					{
						final int reasonCodes = crlDistrPoint.getReasonCodes();
						CrlDistributionPoint cdp = new CrlDistributionPoint(distrPointUrl, crlDistrPoint.getIssuerName(), reasonCodes, transId);
						distrPoints.put(new Integer(reasonCodes), cdp);
						log_.debug(transId, "Using new alternative distribution point " + cdp, null);
					}
				}
			}

		}

		return distrPoints;
	}



	/**
	 * Add the given distribution point to the provided map using each
	 * contained reason flag as key, unless the key is already present.
	 *
	 * @param distr the distribution point
	 * @param m     the hash map
	 */
	protected void addToReasonCodeMap(CrlDistributionPoint distr, Hashtable m) {

		// if no reason flags are set in the distribution point (-1),
		// it may be used for every revocation reason;
		// thus the key will be reasonCodeUnspecified.
		final int flags = distr.getReasonFlags();

		if (flags == reasonCodeUnspecified_) {
			Integer key = new Integer(reasonCodeUnspecified_);
			if (!m.containsKey(key)) {
				m.put(key, distr);
			}
		}
		else {
			Integer bit;
			if ((flags & 1) != 0) {
				bit = new Integer(1);
				if (!m.containsKey(bit)) {
					m.put(bit, distr);
				}
			}
			if ((flags & 2) != 0) {
				bit = new Integer(2);
				if (!m.containsKey(bit)) {
					m.put(bit, distr);
				}
			}
			if ((flags & 4) != 0) {
				bit = new Integer(4);
				if (!m.containsKey(bit)) {
					m.put(bit, distr);
				}
			}
			if ((flags & 8) != 0) {
				bit = new Integer(8);
				if (!m.containsKey(bit)) {
					m.put(bit, distr);
				}
			}
			if ((flags & 0x10) != 0) {
				bit = new Integer(16);
				if (!m.containsKey(bit)) {
					m.put(bit, distr);
				}
			}
			if ((flags & 0x20) != 0) {
				bit = new Integer(32);
				if (!m.containsKey(bit)) {
					m.put(bit, distr);
				}
			}
			if ((flags & 0x40) != 0) {
				bit = new Integer(64);
				if (!m.containsKey(bit)) {
					m.put(bit, distr);
				}
			}
			if ((flags & 0x80) != 0) {
				bit = new Integer(128);
				if (!m.containsKey(bit)) {
					m.put(bit, distr);
				}
			}
			if ((flags & 0x100) != 0) {
				bit = new Integer(256);
				if (!m.containsKey(bit)) {
					m.put(bit, distr);
				}
			}
		}
	}

	protected RevocationSource loadFromStore(final CrlDistributionPoint distrPoint,
			final Date date, final X509Certificate certificate,
			final X509Certificate issuerCertificate,
			final Hashtable suppl, final boolean useSupplOnly, final RevocationProfile profile,
			final TransactionId transId) throws RevocationStoreException, StatusCheckingException {

		if (distrPoint != null) {

			final String uriString = distrPoint.getUrl();

			if (uriString == null) {
				log_.warn(transId, "Distribution point " + distrPoint + " does not contain a URL", null);
				return null;
			}

			long maxAge = profile.getMaxRevocationAge(uriString);

			CRLRevocationSource supplRevocationSource = null;

			if (suppl != null) {
				// try looking up the supplemental revocation source by the
				// crlIssuer name of the distribution point (or the certificate's
				// issuer name, if not set) and the reason flags.
				// if useSupplOnly is set and no supplemental source is found,
				// nothing is loaded.
				String issuerName = distrPoint.getIssuerRFC2253Name();
				if (issuerName == null) {
					try {
						issuerName = ((Name)certificate.getIssuerDN()).getRFC2253String();
					}
					catch (RFC2253NameParserException e) {
						log_.debug(transId, "No mapping to supplemental CRL revocation source possible.", e);
						if (useSupplOnly) {
							return null;
						}
					}
				}
				supplRevocationSource = (CRLRevocationSource)suppl.get(issuerName + distrPoint.getReasonFlags());
				if (supplRevocationSource != null) {
					// found supplemental revocation source;
					// the URL is only important for revocation info tags
					supplRevocationSource.setUri(distrPoint.getUrl());
					if (log_.isDebugEnabled()) {
						if (!distrPoint.getUrl().equals("pki:dummy")) {
							log_.debug(transId, "Found supplemental revocation source for distribution point \"" + distrPoint.getUrl() + "\".", null);
						}
						else {
							log_.debug(transId, "Found supplemental revocation source.", null);
						}
					}
				}
				else {
					if (useSupplOnly) {
						log_.debug(transId, "No mapping to supplemental CRL revocation source possible.", null);
						return null;
					}
				}
			}

			RevocationSource source = revocationSourceStore_.getRevocationSource(uriString, "crl", date, maxAge, certificate, supplRevocationSource, useSupplOnly, null, transId);
			if (source == null) {
				log_.warn(transId, "Got null result form revocation source store", null);
				return null;
			}
			if (!source.getType().equals("crl")) {
				throw new StatusCheckingException("Got invalid revocation source type from store", null,
						(getClass().getName() + ":10"));
			}
			return source;
		}
		else {
			log_.warn(transId, "Null distribution point", null);
			return null;
		}

	}



	/**
	 * Checks whether the certificate is revoked, using the CRLs of the distribution points
	 * of the certificate (or the configured alternative distribution points, or the supplemental
	 * CRL revocation sources). Checks trust into the CRL issuer via the provided trust profile.
	 *
	 * @param certificate checked certificate
	 * @param issuer the alleged issuer certificate used for grabbing alternative distribution points.
	 * @param issuerPublicKey the issuer's public key (not used)
	 * @param concernedDate the point in time which should be checked. The certificate must be valid
	 *   at this time, otherwise a StatusCheckingException is thrown.
	 * @param chainingMode
	 *   can be one of 
	 *   <ul>
	 *     <li>"pkix": use the download time of the respective revocation list to evaluate the validity of the signing certificate.
	 *     <li>"chain", use the thisUpdate time of the respective revocation list to evaluate the validity of the signing certificate
	 *   </ul>
	 * @param supplRevocationSources supplemental revocation sources, may be null
	 * @param trustProfile trust profile for validating the CRL issuer, must not be null
	 * @param profile revocation profile, must not be null
	 * @param transId the transaction id used tracking down this status check
	 * @return RevocationStatus object representing the revocation status of the certificate.
	 * @exception StatusCheckingException if sth. unexpected occurred.
	 * @exception X509ExtensionException if reading the crl distributionpoint
	 *    extension of the certificate failed.
	 */
	public RevocationStatus getCertificateStatus(X509Certificate certificate,
			X509Certificate issuer,
			PublicKey issuerPublicKey,
			Date concernedDate,
			String chainingMode,
			SupplementalRevocationSources supplRevocationSources,
			RevocationTrustProfile trustProfile,
			RevocationProfile profile,
			TransactionId transId)
				throws StatusCheckingException, X509ExtensionException {

		log_.debug(transId, "Entering CRLCertificateStatusChecker.", null);

		// first asserts
		if (config_ == null) {
			throw new StatusCheckingException("Status checking not yet configured", null,
					(getClass().getName() + ":1"));
		}

		if (trustProfile == null) {
			throw new NullPointerException("Trust profile mustn't be null");
		}

		if (certificate == null) {
			throw new NullPointerException("Argument \"certificate\" must not be null.");
		}

		if (concernedDate == null) {
			throw new NullPointerException("Argument \"concernedDate\" must not be null.");
		}

		if (profile == null) {
			throw new NullPointerException("Profile mustn't be null");
		}

		BaseRevocationStatus tempStatus;
		BaseRevocationStatus status = null;
		BaseRevocationStatus unspecifiedStatus = null;

		try {
			certificate.checkValidity(concernedDate);
		}
		catch (Exception ex) {
			log_.error(transId, "provided certificate not valid at " + concernedDate, ex);
			throw new StatusCheckingException("Certificate must be valid", ex,
					(getClass().getName() + ":2"));
		}

		// map from the reason flags of a distribution point
		// to the CrlDistributionPoint object.
		// if no reason flags are included in the distribution point,
		// then the key is reasonCodeUnspecified (-1).
		java.util.Map m = createReasonCodeToDistributionPointMap(certificate, issuer, concernedDate, transId);

		final Integer reasonCodeUnspecifiedKey
				= new Integer(reasonCodeUnspecified_);

		// now we have to consider the supplemental crl revocation sources;
		// if there is no dp, but a supplemental crl revocation source,
		// create a dummy distribution point.
		boolean useSupplOnly = false;
		Hashtable suppl = null;
		if (supplRevocationSources != null) {
			useSupplOnly = supplRevocationSources.useSupplementalRevocationSourcesOnly();
			suppl = supplRevocationSources.getCrlRevocationSources();
			if (useSupplOnly
				&& (suppl == null || suppl != null && suppl.isEmpty())) {
				throw new StatusCheckingException("Should use supplemental revocation sources only, but no supplemental CRL revocation sources available", null,
						(getClass().getName() + ":6"));
			}
			if (m.isEmpty() && suppl != null && !suppl.isEmpty()) {
				m.put(reasonCodeUnspecifiedKey, new CrlDistributionPoint("pki:dummy", null, reasonCodeUnspecified_, transId));
			}
		}

		Set keys = m.keySet();

		// first: if we have a reasonCode unspecified key, it is for us to handle....
		CrlDistributionPoint cdp = (CrlDistributionPoint)m.get(reasonCodeUnspecifiedKey);

		if (cdp != null) {
			// Case 1: we just have to handle one crl
			RevocationSource revocationSource = null;
			try {
				revocationSource = loadFromStore(cdp, concernedDate, certificate, issuer, suppl, useSupplOnly, profile, transId);
			}
			catch (RevocationStoreException ex) {
				log_.warn(transId, "Can't get revocation info " + cdp, ex);
				status = new UnknownStatus(concernedDate, "ServiceUnavailable");
			}
			if (revocationSource == null) {
				log_.warn(transId, "Cannot get CRL from " + cdp, null);
				status = new UnknownStatus(concernedDate, "ServiceUnavailable");
			}
			else {
				if (revocationSource.getType().equals("crl")) {
					CRLRevocationSource crlSource = (CRLRevocationSource)revocationSource;
					TrustResult tr = isTrustedCrl(crlSource, cdp, certificate, trustProfile, concernedDate, chainingMode, supplRevocationSources, transId);
					if (tr.isCertificateTrusted()) {
						tempStatus = getCertificateStatus(certificate, crlSource.getCRL(), concernedDate, transId);
						tempStatus.addRevocationInfos(tr.getRevocationInfoList());
						tempStatus.addRevocationInfo(RevocationFactory.getInstance(transId).createRevocationInfo(certificate, revocationSource));
						status = tempStatus;
					}
					else {
						log_.warn(transId, "CRL not trusted thus setting revocation status to unknown", null);
						tempStatus = new UnknownStatus(concernedDate, "Unspecified");
						tempStatus.addRevocationInfos(tr.getRevocationInfoList());
						tempStatus.addRevocationInfo(RevocationFactory.getInstance(transId).createRevocationInfo(certificate, revocationSource));
						status = tempStatus;
					}
				}
				else {
					// really, should not happen.
					log_.error(transId, "Internal error, got wrong revocation source type", null);
					throw new StatusCheckingException("Internal error, got wrong revocation source type", null,
							(getClass().getName() + ":3"));
				}
			}
		}
		else {

			// Case 2: We have to handle many crls
			Iterator it = keys.iterator();

			int coveredReasons = 0;
			Integer currentKey = null;

			List verifiedSources = new ArrayList();
			List trustRevocationInfos = new ArrayList();
	
			while (it.hasNext()) {

				currentKey = (Integer)it.next();
				coveredReasons |= currentKey.intValue();
	
				cdp = (CrlDistributionPoint)m.get(currentKey);
	
				RevocationSource revocationSource = null;
				try {
					revocationSource = loadFromStore(cdp, concernedDate, certificate, issuer, suppl, useSupplOnly, profile, transId);
				}
				catch (RevocationStoreException ex) {
					throw new StatusCheckingException("Can\'t get revocation info", ex,
							(getClass().getName() + ":4"));
				}
	
				if (revocationSource == null) {
					tempStatus = new UnknownStatus(concernedDate, "ServiceUnavailable");
					log_.warn(transId, "Cannot get CRL from " + cdp, null);
					status = tempStatus;
				}
				else {
		
					if (revocationSource.getType().equals("crl")) {
						CRLRevocationSource crlSource = (CRLRevocationSource)revocationSource;
	
						TrustResult tr = isTrustedCrl(crlSource, cdp, certificate, trustProfile, concernedDate, chainingMode, supplRevocationSources, transId);
						trustRevocationInfos.addAll(tr.getRevocationInfoList());
	
						if (tr.isCertificateTrusted()) {
							verifiedSources.add(revocationSource);

							tempStatus = getCertificateStatus(certificate, crlSource.getCRL(), concernedDate, transId);

							String statusCode =  tempStatus.getStatusCode();

							// certificate hold will be sticky,
							// unknown will be sticky,
							// invalid will immediately be reported as result.
							if (statusCode.equals("Invalid")) {
								status = tempStatus;
								status.addRevocationInfos(trustRevocationInfos);
								status.addRevocationInfo(
									RevocationFactory.getInstance(transId).createRevocationInfo(certificate, verifiedSources));
								return status;
							}
							else if (statusCode.equals("Unknown")) {
								unspecifiedStatus = tempStatus;
								if (((RevocationStatusUnknown)unspecifiedStatus).getUnknownReason().equals("CertificateOnHold")) {
									status = tempStatus;
								}
							}
						}
						else {
							log_.warn(transId, "CRL not trusted thus setting revocation status to unknown", null);
							status = new UnknownStatus(concernedDate, "Unspecified");
						}
					}
					else {
						// really, should not happen:
						log_.error(transId, "Internal error, got wrong revocation source type", null);
						throw new StatusCheckingException("Internal error, got wrong revocation source type", null,
								(getClass().getName() + ":5"));
					}
				}
			}

			// we have no information about all reason flags?
			if (coveredReasons != ALL_REASONS_) {
				log_.warn(transId, "Distribution points not for all revocation reasons configured", null);
				status = new UnknownStatus(concernedDate, "Unspecified");
			}
			else if (status == null) {
				// hmm, anything anywhere was unknown?
				if (unspecifiedStatus == null) {
					// no unspecified status anywhere?
					status = new RevocationStatusGood(concernedDate);
				}
				else {
					// something was unknown...
					status = unspecifiedStatus;
				}
			}

			status.addRevocationInfos(trustRevocationInfos);
			status.addRevocationInfo(
				RevocationFactory.getInstance(transId).createRevocationInfo(certificate, verifiedSources));
		}

		return status;
	}
}
