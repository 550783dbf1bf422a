package iaik.pki.store.certinfo;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

/**
 * A certificate known to a {@link CertInfoStore}, with the links to its issuers.
 */
public interface CertInfo {

  /**
   * @param transactionId the transaction id for logging
   * @return the certificate
   * @throws CertInfoStoreException if the certificate is no longer available
   */
  public X509Certificate getCertificate(TransactionId transactionId) throws CertInfoStoreException;

  /**
   * @return the store this info belongs to
   */
  public CertInfoStore getCertInfoStore();

  /**
   * Returns the known issuers of the certificate.
   *
   * @param transactionId the transaction id for logging
   * @param searchCertStores whether the cert stores are searched for further issuers
   * @return the issuers, never null
   */
  public CertIssuer[] getIssuers(TransactionId transactionId, boolean searchCertStores);

  /**
   * @return true if subject and issuer of the certificate are the same
   */
  public boolean isSelfIssued();
}
