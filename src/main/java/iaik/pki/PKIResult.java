package iaik.pki;

import iaik.pki.pathvalidation.ValidationResult;

/**
 * The result of a certificate validation.
 */
public interface PKIResult {

  /**
   * @return true if the certificate is valid
   */
  public boolean isCertificateValid();

  /**
   * @return why the certificate is not valid: "NO CHAIN" if no path to a trust anchor was found,
   *   "KEY USAGE" if it lacks a required key usage, else the failed reason of the chain
   *   validation; null if it is valid
   */
  public String getFailedReason();

  /**
   * @return the result of validating the certificate's chain, null if no chain was found
   */
  public ValidationResult getValidationResult();
}
