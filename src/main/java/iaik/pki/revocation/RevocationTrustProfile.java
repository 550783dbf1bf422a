package iaik.pki.revocation;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.util.Date;

/**
 * Decides whether the signer of revocation information is trusted.
 */
public interface RevocationTrustProfile {

  /**
   * Tells whether the given certificate is trusted to sign revocation information.
   *
   * @param issuer the certificate of the signer
   * @param date the date of the check
   * @param sources the supplemental revocation sources, may be null
   * @param transactionId the transaction id for logging
   * @return the result with the key to verify the signature with
   * @throws StatusCheckingException if the signer cannot be checked
   */
  public TrustResult isIssuerTrustedToIssueCRL(X509Certificate issuer, Date date,
    SupplementalRevocationSources sources, TransactionId transactionId)
    throws StatusCheckingException;

  /**
   * Returns the certificates that may have signed revocation information of the given issuer.
   *
   * @param issuer the name of the issuer of the revocation information
   * @param aki the authority key identifier of the revocation information, may be null
   * @param date the date of the check
   * @param transactionId the transaction id for logging
   * @return the candidate certificates, never null
   * @throws StatusCheckingException if the candidates cannot be found
   */
  public X509Certificate[] getIssuerCertificate(Name issuer, AuthorityKeyIdentifier aki, Date date,
    TransactionId transactionId) throws StatusCheckingException;
}
