package iaik.pki.store.certstore;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

/**
 * Selects certificates from a {@link CertStore}.
 */
public interface CertSelector {

  /**
   * Tells whether the given certificate is selected.
   *
   * @param cert the certificate
   * @param transactionId the transaction id for logging
   * @return true if the certificate is selected
   * @throws CertStoreException if the certificate cannot be tested
   */
  public boolean matches(X509Certificate cert, TransactionId transactionId)
    throws CertStoreException;
}
