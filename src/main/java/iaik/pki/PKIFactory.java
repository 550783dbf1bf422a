package iaik.pki;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.pathconstruction.CertPathConstructor;
import iaik.pki.pathconstruction.PathConstructionFactory;
import iaik.pki.pathvalidation.ValidationConfiguration;
import iaik.pki.pathvalidation.ValidationFactory;
import iaik.pki.revocation.CertificateStatusCheckerFactory;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreFactory;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreConfiguration;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationSourceStore;
import iaik.pki.store.revocation.archive.Archive;
import iaik.pki.store.revocation.archive.ArchiveConfiguration;
import iaik.pki.store.revocation.archive.ArchiveFactory;

/**
 * Factory class for PKI.
 *
 */
public class PKIFactory {

  /**
   * Flag indicating whether this factory was already configured.
   */
  protected boolean configured_ = false;

  /**
   * Path validation factory.
   */
  protected ValidationFactory validationFactory_;

  /**
   * Certificate information DB.
   */
  protected CertInfoStore certInfoStore_;

  /**
   * Timeout used for constructing certificate paths and for revocation
   * handling.
   */
  protected static int timeout_ = 120000;

  /**
   * Returns whether this factory was already configured.
   *
   * @return Whether this factory was already configured.
   */
  public boolean isAlreadyConfigured()
  {
    return configured_;
  }
  
  
  /**
   * Returns the currently set cert info store.
   *
   * @return
   *   The current cert info store.
   *
   * @exception PKIException
   *   If the cert info store is not yet initialized.
   */
  public synchronized CertInfoStore getCertInfoStore()
    throws PKIException
  {
    if(certInfoStore_ == null)
    {
      // The numeric suffixes ":1", ":2" and ":3" tell apart the PKIException sites in this class.
      throw new PKIException("PKI Module not yet configured.", null,
        getClass().getName() + ":3");
    }
    return certInfoStore_;
  }
  
  
  /**
   * Configures this PKI module.
   *
   * @param config
   *   The configuration object which holds all configurations required for
   *   setting up PKI module. For more information on the contents of the
   *   object see PKIConfiguration. Must not be null.
   *
   * @param id
   *   The transaction ID to be used for tracking all the steps within starting
   *   this PKI module.
   *
   * @exception PKIException
   *   If the supplied PKIConfiguration object could not be used due to some 
   *   inconsistencies.
   */
  public synchronized void configure(PKIConfiguration config, TransactionId id) 
    throws PKIException
  {
    log_.debug(id, "Configuring pki module.", null);
    // Missing configuration parts raise NullPointerException rather than PKIException.
    if(config == null)
    {
      log_.error(id, "Configuration must not be null.", null);
      throw new NullPointerException("Config must not be null.");
    }
    CertStoreConfiguration csconfig = config.getCertStoreConfiguration();
    if(csconfig == null)
    {
      log_.error(id, "Certstore configuration must not be null.", null);
      throw new NullPointerException("Certstore configuration must not be " +
        "null.");
    }
    CertStoreParameters[] params = csconfig.getParameters();
    if(params == null)
    {
      log_.error(id, "Certstore parameters must not be null.", null);
      throw new NullPointerException("Certstore parameters must not be null.");
    }
    // Initialize the certificate stores.
    log_.debug(id, "Setting up the certstore(s).", null);
    // An empty parameter list is allowed. It only logs a warning and yields a cert info store
    // built from an empty array.
    if(params.length == 0)
    {
      log_.warn(id, "No certstores specified.", null);
    }
    CertStore[] cstores = new CertStore[params.length];
    for(int i = 0; i < cstores.length; i++)
    {
      cstores[i] = CertStoreFactory.getInstance(params[i], id);
    }
    // Initialize the CertInfoStore.
    log_.debug(id, "Setting up the cert info store(s).", null);
    // This field is replaced before the later checks run. A failure further down leaves the new
    // store visible through getCertInfoStore() while configured_ is not set by this call.
    certInfoStore_ = CertInfoStoreFactory.getInstance(cstores);
    // Initialize the archive (if any).
    log_.debug(id, "Setting up the archive.", null);
    Archive arc = null;
    ArchiveConfiguration arcconfig = config.getArchiveConfiguration();
    // The archive is optional. Without it, arc stays null and is passed to the revocation factory
    // as null.
    if(arcconfig != null)
    {
      ArchiveFactory.getInstance().configure(arcconfig, id);
      arc = ArchiveFactory.getInstance().getArchive();
    }
    // Initialize revocation handling.
    log_.debug(id, "Setting up the revocation source store.", null);
    RevocationConfiguration revconfig =
      config.getRevocationConfiguration();
    if(revconfig == null)
    {
      log_.error(id, "Revocation configuration must not be null.", null);
      throw new NullPointerException("Revocation configuration must not " +
        "be null.");
    }
    // timeout_ is static, so the value is shared by every factory and by every module created
    // later. Zero is accepted and only negative values are rejected, before they are stored.
    if(config.getTimeout() < 0)
    {
      throw new PKIException(
        "Read timeout specified within PKI configuration " +
          "must not be negative.", null, getClass().getName() + ":2");
    }
    timeout_ = config.getTimeout();
    RevocationFactory revfact =
      RevocationFactory.getInstance(id);
    revfact.configure(revconfig, arc, timeout_, id);
    // Initialize certificate status checking module.
    log_.debug(id, "Setting up certificate status checking module.", null);
    // The source store is fetched only after configure(), so the status checker sees the store
    // built from revconfig.
    RevocationSourceStore revstore = RevocationFactory
      .getInstance(id).getRevocationSourceStore();
    CertificateStatusCheckerFactory.getInstance().configure(revconfig,
      revstore);
    // Initialize validation module.
    log_.debug(id, "Setting up certificate path validation module.", null);
    ValidationConfiguration valconfig =
      config.getValidationConfiguration();
    if(valconfig == null)
    {
      log_.error(id, "Validation configuration must not be null.", null);
      throw new NullPointerException("Validation configuration must not be null.");
    }
    // The validation factory is configured with the status checker factory, so that factory must
    // already be configured above.
    validationFactory_ = ValidationFactory.getInstance();
    validationFactory_.configure(valconfig,
      CertificateStatusCheckerFactory.getInstance(), id);
    log_.info(id, "PKI module successfully configured.", null);
    // The flag is set only after every step has succeeded. Until then getPKIModule() refuses to
    // create modules.
    configured_ = true;
  }
  
  
  /**
   * Log facility for the PKIFactory.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Returns the single instance of this factory.
   *
   * @return the single instance of this factory.
   */
  public static PKIFactory getInstance() {
    // The outer check skips locking once the instance exists. The inner check, under the lock,
    // stops concurrent first callers from creating two instances.
    if (instance_ == null) {
      synchronized (PKIFactory.class) {
        if (instance_ == null) instance_ = new PKIFactory();
      }
    }
    return instance_;
  }
  
  
  /** The single instance of this factory. */
  protected static PKIFactory instance_ = null;
  
  
  
  /**
   * Returns an initialized PKIModule object.
   *
   * @param profile
   *   The PKI profile providing the profile-dependent configuration for this PKI
   *   module. Must not be null.
   *
   * @return
   *   An initialized PKIModule object.
   *
   * @exception PKIException
   *   If no PKI module was configured or an error occurred during the initialization
   *   of the PKIModule. The error message includes an ID to track the error.
   *
   * @exception NullPointerException
   *   If the supplied PKI profile was null.
   */
  public synchronized PKIModule getPKIModule(PKIProfile profile)
    throws PKIException
  {
    if(profile == null)
    {
      throw new NullPointerException("PKI profile must not be null.");
    }
    // Modules can only be created after a successful configure().
    if(!configured_)
    {
      throw new PKIException("PKI module not yet configured.", null,
        getClass().getName() + ":1");
    }
    PKIModule module = new PKIModuleImpl(profile);
    // Set the currently active cert info store as default cert info store
    // for the newly created PKI module.
    module.setDefaultCertInfoStore(certInfoStore_);
    CertPathConstructor constructor =
      PathConstructionFactory.getCertPathConstructor();
    // Each new module gets the timeout in effect when it is created.
    constructor.setTimeout(timeout_);
    module.setPathConstructor(constructor);
    module.setValidationFactory(validationFactory_);
    return module;
  }
  
  /**
   * Hide the constructor - this is a singleton.
   */
  protected PKIFactory() {
    super();
  }
}
