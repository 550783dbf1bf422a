package iaik.pki;

import iaik.pki.pathvalidation.ValidationResult;

/**
 * The result of a certificate validation, as {@link PKIModuleImpl} makes it.
 */
class PKIResultImpl implements PKIResult {

  /**
   * Why the certificate is not valid, null if it is.
   */
  protected String failedReason_;

  /**
   * The result of the chain validation, null if no chain was found.
   */
  protected ValidationResult validationResult_;

  PKIResultImpl(String failedReason, ValidationResult validationResult) {
    failedReason_ = failedReason;
    validationResult_ = validationResult;
  }

  public boolean isCertificateValid() {
    return failedReason_ == null;
  }

  public String getFailedReason() {
    return failedReason_;
  }

  public ValidationResult getValidationResult() {
    return validationResult_;
  }

  public String toString() {
    return isCertificateValid() ? "valid" : "invalid: " + failedReason_;
  }
}
