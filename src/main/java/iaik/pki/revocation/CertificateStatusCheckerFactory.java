package iaik.pki.revocation;

import iaik.pki.store.revocation.RevocationSourceStore;

/**
 * Singleton factory; each request builds a new RevocationStatusChecker from the configuration and
 * store currently held.
 */
public class CertificateStatusCheckerFactory
{
 
  /**
   * Singleton instance of this class.
   */
  protected final static CertificateStatusCheckerFactory instance_ =
      new CertificateStatusCheckerFactory();
  
  /**
   * The source store used to configure newly created instances.
   */
  protected RevocationSourceStore store_;
  
  /**
   * The configuration used to configure newly created instances.
   */
  protected RevocationConfiguration config_;
  
  /**
   * Creates a new instance.
   * 
   * @return 
   *     The fresh instance.  
   * @throws StatusCheckingException
   *     If the new instance cannot be configured.
   */
  public synchronized CertificateStatusChecker getCertificateStatusChecker()
      throws StatusCheckingException
  {
    // Synchronized with configure so a new checker never pairs the configuration from one call
    // with the store from another. Before configure, both values are null and passed on as is.
    CertificateStatusChecker scheck = new RevocationStatusChecker();
    scheck.configure(config_);
    scheck.setRevocationSourceStore(store_);
    return scheck;
  }
  
  /**
   * Sets the configuration and source store used for newly created instances.
   * 
   * @param config
   *     The configuration; must not be null.
   * @param sstore
   *     The revocation source store; must not be null.
   * @throws StatusCheckingException
   */
  public synchronized void configure(
      RevocationConfiguration config, RevocationSourceStore sstore)
      throws StatusCheckingException
  {
    if (config == null) {
      throw new NullPointerException("Can't configure with null");
    }
    if (sstore == null) {
      throw new NullPointerException("RevocationSourceStore must not be null");
    }
    // Both arguments are checked before either field changes, so a rejected call leaves the
    // previous settings in place.
    store_ = sstore;
    config_ = config;
  }

  /**
   * Creates a new instance of this factory class. Use 
   * {@link iaik.pki.revocation.CertificateStatusCheckerFactory#getInstance()}
   * to obtain the singleton instance.
   */
  protected CertificateStatusCheckerFactory()
  {
    super();
  }
  
  /**
   * Returns the singleton instance.
   * 
   * @return
   *     The singleton instance.
   */
  public static CertificateStatusCheckerFactory getInstance()
  {
    return instance_;
  }
 
}
