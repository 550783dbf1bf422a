package iaik.pki.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pki.store.revocation.RevocationSourceStore;

import java.security.PublicKey;

/**
 * Common functionality for initialization and configuration of certificate status checkers.
 */
abstract class BaseCertificateStatusChecker {

  /**
   *  Reference to the revocation source store.
   */
  protected RevocationSourceStore revocationSourceStore_;

  /**
   * Reference to the configuration.
   */
  protected RevocationConfiguration config_;

  /**
   * Performs an algorithm-aware checking of parameters of the given public key.
   */
  protected boolean checkParams(PublicKey pubKey)
  {
    // A DSA or ECDSA key without domain parameters fails the check; every other key type passes.
    if (pubKey instanceof iaik.security.dsa.DSAPublicKey)
    {
      iaik.security.dsa.DSAPublicKey dsaPubKey = 
        (iaik.security.dsa.DSAPublicKey) pubKey;
      return (dsaPubKey.getParams() != null);
    }
    else if (pubKey instanceof iaik.security.ecc.interfaces.ECDSAPublicKey)
    {
      iaik.security.ecc.interfaces.ECDSAPublicKey eccPubKey =
        (iaik.security.ecc.interfaces.ECDSAPublicKey) pubKey;
      return (eccPubKey.getParameter() != null);
    }
    else // other keys - no checks necessary
    {
      return true;
    }
  }


  /**
   * Set the RevocationSourceStore.
   */
  public void setRevocationSourceStore(RevocationSourceStore revocationSourceStore){
    // A null store is rejected, so after this call revocationSourceStore_ is never null.
    if (revocationSourceStore == null) throw new NullPointerException(
      "Revocation source store must not be null");
    revocationSourceStore_ = revocationSourceStore;
  }
  
  /**
   * Configure the status checking, is thread-safe and throws {@link StatusCheckingException}.
   */
  public synchronized void configure(RevocationConfiguration config) throws StatusCheckingException {
    if (config == null) throw new NullPointerException("Can't configure with null");
    // Configuration is set once per instance, and a second call throws; synchronization keeps two
    // concurrent calls from both passing the null check.
    if (config_ != null) throw new StatusCheckingException("CRLCertificateStatusChecker already configured",
      null, "iaik.pki.revocation.DefaultCertificateStatusChecker:2");

    config_ = config;
  }



  /** Logging facility */
  protected static Log log_ = LogFactory.getLog("pki");

}
