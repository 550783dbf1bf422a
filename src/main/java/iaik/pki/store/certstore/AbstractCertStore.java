package iaik.pki.store.certstore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

/**
 * Base class of the cert stores.
 */
public abstract class AbstractCertStore implements CertStore {

  /**
   * The log of all cert stores.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Removes the given certificate from this store.
   *
   * @param cert the certificate
   * @param transactionId the transaction id for logging
   * @return true if the certificate was removed
   * @throws CertStoreException if the certificate cannot be removed
   */
  protected abstract boolean removeCertificate(X509Certificate cert, TransactionId transactionId)
    throws CertStoreException;
}
