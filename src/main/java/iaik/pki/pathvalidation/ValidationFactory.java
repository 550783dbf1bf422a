package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.revocation.CertificateStatusCheckerFactory;

/**
 * Creates the validators of certificate chains. There is one instance, configured once for all
 * validators with the global validation settings and the factory of revocation status checkers.
 */
public class ValidationFactory {

  /**
   * The single instance of this factory.
   */
  protected static ValidationFactory instance_ = new ValidationFactory();

  /**
   * The global validation settings.
   */
  protected ValidationConfiguration configuration_;

  /**
   * The factory of the revocation status checkers.
   */
  protected CertificateStatusCheckerFactory statusCheckerFactory_;

  /**
   * @return the single instance of this factory
   */
  public static ValidationFactory getInstance() {
    return instance_;
  }

  /**
   * Configures the validators created from now on.
   *
   * @param configuration the global validation settings, not null
   * @param statusCheckerFactory the factory of the revocation status checkers, not null
   * @param transactionId the transaction id for logging
   */
  public synchronized void configure(ValidationConfiguration configuration,
    CertificateStatusCheckerFactory statusCheckerFactory, TransactionId transactionId) {
    if (configuration == null || statusCheckerFactory == null) {
      throw new NullPointerException("Configuration and status checker factory must not be null.");
    }
    configuration_ = configuration;
    statusCheckerFactory_ = statusCheckerFactory;
  }

  /**
   * Creates a validator for the given profile.
   *
   * @param profile the validation settings of the profile
   * @param transactionId the transaction id for logging
   * @return the validator
   * @throws PKIException if this factory is not yet configured, or no status checker can be had
   */
  public synchronized Validator getValidator(ValidationProfile profile,
    TransactionId transactionId) throws PKIException {
    if (configuration_ == null) {
      throw new ValidationException("Validation factory not yet configured.", null,
        getClass().getName() + ":1");
    }
    CertificateChainValidator validator = new CertificateChainValidator(profile);
    validator.configure(configuration_, transactionId);
    validator.setCertificateStatusChecker(statusCheckerFactory_.getCertificateStatusChecker());
    return validator;
  }
}
