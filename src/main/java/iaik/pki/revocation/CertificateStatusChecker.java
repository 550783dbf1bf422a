/*
 * Defines the contract for checking revocation status: an implementation is configured, given a
 * revocation source store, then asked for a certificate's status at a given date.
 */
package iaik.pki.revocation;

import iaik.logging.TransactionId;
import iaik.pki.store.revocation.RevocationSourceStore;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.security.PublicKey;
import java.util.Date;

public interface CertificateStatusChecker
{

  /**
   * Configures this instance.
   * 
   * @param config
   *     The new configuration.
   */
  void configure(RevocationConfiguration config) throws StatusCheckingException;
  
  /**
   * The factory in this package calls this right after configure on each new checker.
   */
  void setRevocationSourceStore(RevocationSourceStore revSourceStore);
  
  /**
   * Failures to check surface as StatusCheckingException or X509ExtensionException rather than as
   * a returned status.
   */
  RevocationStatus getCertificateStatus(
      X509Certificate checkCert, 
      X509Certificate issuerCert, 
      PublicKey issuerPublicKey, 
      Date date, 
      String chainingMode, 
      SupplementalRevocationSources sources, 
      RevocationTrustProfile trustProfile, 
      RevocationProfile configProfile,
      TransactionId tid)
    throws StatusCheckingException, X509ExtensionException;

}
