package iaik.pki.store.certinfo;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;
import iaik.x509.X509Certificate;

/**
 * Knows certificates and their issuers; finds issuers in the configured cert stores.
 */
public interface CertInfoStore {

  /**
   * Returns the info of the given certificate.
   *
   * @param cert the certificate
   * @param transactionId the transaction id for logging
   * @return the info of the certificate
   * @throws CertInfoStoreException if the info cannot be created
   */
  public CertInfo createCertInfo(X509Certificate cert, TransactionId transactionId)
    throws CertInfoStoreException;

  /**
   * Returns an issuer link to the given info.
   *
   * @param issuer the info of the issuer
   * @param status the status of the link
   * @param transactionId the transaction id for logging
   * @return the issuer link
   */
  public CertIssuer createCertIssuer(CertInfo issuer, int status, TransactionId transactionId);

  /**
   * @param transactionId the transaction id for logging
   * @return the cert store new certificates are stored in, or null if all are read-only
   */
  public CertStore getWriteableCertStore(TransactionId transactionId);
}
