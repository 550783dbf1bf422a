package iaik.pki;

/**
 * The result of a certificate validation.
 */
public interface PKIResult {

  /**
   * @return true if the certificate is valid
   */
  public boolean isCertificateValid();
}
