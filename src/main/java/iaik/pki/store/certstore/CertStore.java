package iaik.pki.store.certstore;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

/**
 * A store of certificates that can be searched with a {@link CertSelector}.
 */
public interface CertStore {

  /**
   * Returns the certificates of this store that the selector selects.
   *
   * @param selector the selector
   * @param transactionId the transaction id for logging
   * @return the certificates found, never null
   * @throws CertStoreException if the store cannot be searched with this selector
   */
  public X509Certificate[] getCertificates(CertSelector selector, TransactionId transactionId)
    throws CertStoreException;

  /**
   * Stores the given certificate.
   *
   * @param cert the certificate
   * @param transactionId the transaction id for logging
   * @throws CertStoreException if the certificate cannot be stored
   */
  public void storeCertificate(X509Certificate cert, TransactionId transactionId)
    throws CertStoreException;

  /**
   * @return the unique id of this store
   */
  public String getUniqueID();

  /**
   * @return true if nothing can be stored in this store
   */
  public boolean isReadOnly();

  /**
   * @return the parameters this store was created with
   */
  public CertStoreParameters getParameters();
}
