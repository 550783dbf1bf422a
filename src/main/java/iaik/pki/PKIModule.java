package iaik.pki;

import iaik.logging.TransactionId;
import iaik.pki.pathconstruction.CertPathConstructor;
import iaik.pki.pathvalidation.ValidationFactory;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Date;

/**
 * Validates X.509 certificates. Instances are obtained from PKIFactory and
 * may be used for repeated certificate validations.
 */
public interface PKIModule {


  /**
   * Sets the default certificate info store which represents all certificate
   * stores.
   *
   * @param store
   *   the default certificate info store to be set.
   */
  public abstract void setDefaultCertInfoStore(CertInfoStore store);
  
  
  /**
   * Sets the certificate path constructor to be used within a validation.
   *
   * @param constructor
   *   the certificate path constructor to be used.
   */
  public abstract void setPathConstructor(CertPathConstructor constructor);
  
  
  /**
   * Sets the validation factory to be used within a validation.
   *
   * @param factory
   *   the validation factory to be used within a validation.
   */
  public abstract void setValidationFactory(ValidationFactory factory);


	/**
	 * Validates the specified certificate.
	 *
	 * @param date
	 *   The optional date to use for validating the certificates.
	 *
	 * @param endEntityCert
	 *   The end entity certificate in question.
	 *
	 * @param possibleIntermediateCerts
	 *   Possible intermediate certificates (may be null).
	 *
	 * @param requiredKeyUsages
	 *   The optional required key usage bits.
	 *
	 * @param transactionId
	 *   The optional transaction ID for recording/tracking
	 *   this method call.
	 *
	 * @return PKIResult
	 *   Status specifying whether certificate is valid or not.
	 *
	 * @exception PKIException
	 *   An error occurred while checking the certificate.
	 */
	public PKIResult validateCertificate(final Date date,
		final X509Certificate endEntityCert,
		final X509Certificate[] possibleIntermediateCerts,
		final boolean[] requiredKeyUsages,
		final TransactionId transactionId)
    throws PKIException;

  /**
   * Validates the specified certificate, optionally using the given
   * revocation information.
   *
   * @param certificatGenerationDate
   *   The date to use for validating the particular certificate.
   *
   * @param certificateToValidate
   *   The end entity certificate which shall be used for building a
   *   certification path and verifying the status.
   *
   * @param possibleIntermediateCertificates
   *   The optional possible intermediate certificates.
   *
   * @param crlsToUse
   *   List of precomputed CRLs.
   *
   * @param ocspResposnesToUse
   *   List of precomputed OCSP responses.
   *
   * @param allowOnlineChecking
   *   Whether online checking is allowed.
   *
   * @param keyUsage
   *   The optional required key usage bits.
   *
   * @param transactionId
   *   The optional transaction ID for recording/tracking
   *   this method call.
   *
   * @return
   *   A validation state is returned, instantiating the PKIResult.
   *
   * @exception PKIException
   *   A validation error occurred.
   */
  public  PKIResult validateCertificate(
    final Date certificatGenerationDate,
    final X509Certificate certificateToValidate,
    final X509Certificate[] possibleIntermediateCertificates,
    final X509CRL[] crlsToUse,
    final OCSPResponse[] ocspResposnesToUse,
    final boolean allowOnlineChecking,
    final boolean[] keyUsage,
    final TransactionId transactionId)
    throws PKIException;
}
