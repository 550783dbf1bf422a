package iaik.pki.certretriever;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

/**
 * A CertRetriever is used to retrieve the issuer certificate of a given
 * certificate.
 */
public interface CertRetriever {

  /**
   * AuthorityInfoAccessRetriever rejects negatives and passes the value to Thread.join as
   * milliseconds, where 0 means wait without limit.
   */
  void setTimeout(int timeout);

  /**
   * Retrieve a CA certificate for a given certificate.
   * @param cert the certificate for which the CA certificate should be
   * retrieved
   * @param tid the transaction id
   * @return the retrieved X509Certificate
   */
  X509Certificate getCertificate(X509Certificate cert,
                                 TransactionId tid);

}
