package iaik.pki;

import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.config.ConfigurationFactory;
import iaik.pki.config.ParserException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.TrustStoreTypes;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

/**
 * Provides a very simple interface to the PKI project.
 * This is a facade class of the PKI project that provides a very simple to use
 * interface for the main functionality of the project - certificate validation.
 */
public class SimplePKI {

  // ************************************************************
  // Private/protected methods.
  // ************************************************************


  private void noOp() {
    ;
  }


  // ******************************************
  //  Main and related methods.
  // ******************************************

  /**
   * Validates a certificate and prints whether it is valid and, if not, why:
   * <code>SimplePKI &lt;configuration&gt; &lt;profile&gt; &lt;certificate&gt; [&lt;intermediate&gt; ...]</code>.
   * Configuration and profile are XML files, or plain files if their names do not end in ".xml";
   * the certificates are DER or PEM files.
   *
   * @param args the file names
   * @throws Exception if a file cannot be read or the validation fails
   */
  public static void main(String[] args) throws Exception {
    if (args.length < 3) {
      System.err.println("Usage: SimplePKI <configuration> <profile> <certificate> [<intermediate> ...]");
      return;
    }
    Properties logging = new Properties();
    logging.setProperty("log4j.rootLogger", "WARN, console");
    logging.setProperty("log4j.appender.console", "org.apache.log4j.ConsoleAppender");
    logging.setProperty("log4j.appender.console.layout", "org.apache.log4j.SimpleLayout");
    LogFactory.configure(new DefaultLoggerConfig(null, logging, "iaik.logging.impl.Log4jFactory"));

    TransactionId tid = new TransactionIdImpl("example");
    SimplePKI pki = new SimplePKI(tid, new File(args[0]), typeOf(args[0]));
    pki.setProfile(new File(args[1]), typeOf(args[1]));
    X509Certificate[] intermediates = new X509Certificate[args.length - 3];
    for (int i = 0; i < intermediates.length; i++) {
      intermediates[i] = readCertificate(args[i + 3]);
    }
    PKIResult result = pki.validateCertificate(intermediates, readCertificate(args[2]));
    if (result.isCertificateValid()) {
      System.out.println("The certificate is valid.");
    } else if (result.getValidationResult() == null
      || "VALID".equals(result.getValidationResult().getStatus())) {
      System.out.println("The certificate is not valid: " + result.getFailedReason() + ".");
    } else {
      System.out.println("The certificate is not valid: " + result.getFailedReason()
        + " at certificate " + result.getValidationResult().getIndex() + " of the chain (0 is the"
        + " certificate itself).");
    }
  }

  /**
   * @return "xml" for a file name ending in ".xml", else "plain"
   */
  private static String typeOf(String fileName) {
    return fileName.endsWith(".xml") ? "xml" : "plain";
  }

  /**
   * Reads a DER or PEM certificate file.
   */
  private static X509Certificate readCertificate(String fileName) throws Exception {
    FileInputStream in = new FileInputStream(fileName);
    try {
      return new X509Certificate(in);
    }
    finally {
      in.close();
    }
  }


  // ******************************************
  // Methods
  // ******************************************

  // ***** CORE METHOD - validate


  /**
   * Validate the certificate 'cert'.
   */
  public static boolean isCertificateValid(TransactionId tid,
                            X509Certificate[] certs,
                            X509Certificate[] intermediates,
                            X509Certificate cert) throws PKIException {

    // Checks against the current time, without required key usages.
    return SimplePKI.validateCertificate(tid, certs, intermediates, cert)
      .isCertificateValid();
  }


  /**
   * Validate the certificate 'cert'.
   */
  public static PKIResult validateCertificate(TransactionId tid,
                                              X509Certificate[] certs,
                                              X509Certificate[] intermediates,
                                              X509Certificate cert)
   throws PKIException {
    // The current time is used as validation date, and null is passed for requiredKeyUsages.
    return validateCertificate(tid,
                               new Date(),
                               certs,
                               intermediates,
                               cert,
                               null);
  }


  /**
   * Validate the certificate 'cert'.
   */
  public static boolean isCertificateValid(TransactionId tid,
                            Date date,
                            X509Certificate[] certs,
                            X509Certificate[] intermediates,
                            X509Certificate cert,
                            boolean[] requiredKeyUsages)
    throws PKIException {

    return SimplePKI.validateCertificate(tid, date, certs, intermediates, cert,
                                          requiredKeyUsages)
             .isCertificateValid();
  }


  /**
   * Validate the certificate 'cert' against the given trusted certificates,
   * using a temporary in-memory cert-store and trust-store.
   */
  public static PKIResult validateCertificate(TransactionId tid,
                                              Date date,
                                              X509Certificate[] certs,
                                              X509Certificate[] intermediates,
                                              X509Certificate cert,
                                              boolean[] requiredKeyUsages)
    throws PKIException {

    // Temporarily replaces the global configuration with a single in-memory cert-store, so this
    // call affects every other SimplePKI user until the finally block runs.
    try {
      //  Configure preferred certificates.
      CertStoreParameters store = new GenericCertStoreParameters("cs-01",
        false, "memory");
      PKIConfiguration config =
        new DefaultPKIConfiguration(new CertStoreParameters[] {store});

      // The first call in a process initialises the global configuration and logging. Later calls
      // only reconfigure the existing factory.
      if (!Configurator.isConfigured()) {
        Configurator.init(config, new DefaultLoggerConfig(), tid);
      }
      else {
        PKIFactory.getInstance().configure(config, tid);
      }

      DefaultTrustStoreProfile tsProfile
                           = new DefaultTrustStoreProfile("ts-01", TrustStoreTypes.MEMORY,
                                                          null);
      TrustStore ts = TrustStoreFactory.getInstance(tsProfile, tid);
      // The store is kept by its id, so the certificates trusted by an earlier call go first.
      for (Iterator iter = ts.getTrustedCertificates(tid).iterator(); iter.hasNext();) {
        ts.removeCertificate((X509Certificate) iter.next(), tid);
      }
      // A null certs array leaves the trust-store empty. Each trusted certificate is put both into
      // the trust-store and into the writeable cert-store.
      if (certs!=null) {
        for (int i=0; i<certs.length; i++) {
          ts.addCertificate(certs[i], tid);
          PKIFactory.getInstance().getCertInfoStore().getWriteableCertStore(
            tid).storeCertificate(certs[i], tid);
        }
      }

      PKIProfile profile = new DefaultPKIProfile (tsProfile);

      // The module takes the certificate before the intermediates, which is the reverse of this
      // method's parameter order.
      return PKIFactory.getInstance().getPKIModule(profile)
        .validateCertificate(date, cert, intermediates, requiredKeyUsages, tid);
    }
    finally {
      // Reset config.
      if (configuration_!=null) {
        // Restores the configuration kept in the static field. If no instance or setConfiguration
        // ever set one, the in-memory configuration from this call stays in effect.
        PKIFactory.getInstance().configure(configuration_, tid);
      }
    }
  }


  // CORE METHODS

  /**
   * Validate the certificate 'cert'.
   */
  public boolean isCertificateValid(X509Certificate[] intermediates,
                                    X509Certificate cert)
    throws PKIException {

    return validateCertificate(new Date(), intermediates, cert, null)
      .isCertificateValid();
  }


  /**
   * Validate the certificate 'cert'.
   */
  public PKIResult validateCertificate(X509Certificate[] intermediates,
                                               X509Certificate cert)
     throws PKIException {

    return validateCertificate(new Date (), intermediates, cert, null);
  }


  /**
   * Validate the certificate 'cert'.
   */
  public boolean isCertificateValid(Date testDate,
                                   X509Certificate[] intermediates,
                                   X509Certificate cert,
                                   boolean[] requiredKeyUsages)
    throws PKIException {

    return validateCertificate(testDate, intermediates, cert, requiredKeyUsages)
      .isCertificateValid();
  }


  /**
   * Validate the certificate 'cert' using the profile set on this instance.
   */
  public PKIResult validateCertificate(Date testDate,
                                               X509Certificate[] intermediates,
                                               X509Certificate cert,
                                               boolean[] requiredKeyUsages)
    throws PKIException {

    // profile_ stays null until one of the setProfile methods succeeds.
    if (profile_==null) {
      throw new PKIException(
        "Profile must not be null. Cannot validate without a trust-store.",
                             null, "PKI:4");
    }

    return PKIFactory.getInstance().getPKIModule(profile_)
      .validateCertificate(testDate, cert, intermediates, requiredKeyUsages, tid_);
  }


  // Methods


  /**
   * Set a path material profile by file.
   * This sets the 'trust' material and revocation checking instructions.
   *
   * @param profileFile The file containing the profile.
   * @param profileType The type of the profile file - XML, etc.
   */
  public void setProfile(File profileFile, String profileType)
    throws PKIException {

    // A parse failure maps to PKI:3 and a missing or unreadable file to PKI:4. PKI:4 is also the
    // code used for a missing profile in validateCertificate.
    try {
    FileInputStream in = new FileInputStream(profileFile);
    try {
      profile_ = ConfigurationFactory.getPKIProfile(tid_, profileType, in);
    }
    finally {
      in.close();
    }
    }
    catch (ParserException ex) {
      throw new PKIException("Error while loading profile file.", ex, "PKI:3");
    }
    catch (IOException ex) {
      throw new PKIException("Error while loading profile file.", ex, "PKI:4");
    }
  }


  /**
   * Set the profile.
   * @param profile The profile to set.
   */
  public void setProfile(PKIProfile profile) {
    if (profile==null) {
      throw new NullPointerException("Profile must not be null.");
    }
    profile_ = profile;
  }


  /**
   * Configures simple-pki with custom settings.
   * Sets the global configuration for the PKI project.
   *
   * @param config The configuration. Null not allowed.
   */
  public void setConfiguration(PKIConfiguration config)
    throws PKIException {
    if (config==null) {
      throw new NullPointerException("Configuration must not be null.");
    }
    // The configuration is static, so setting it here changes it for all instances and for the
    // static validateCertificate restore.
    SimplePKI.configuration_ = config;
    PKIFactory.getInstance().configure(SimplePKI.configuration_, tid_);
  }


  /**
   * Reads a configuration file and closes it.
   */
  private static PKIConfiguration readConfiguration(TransactionId tid, File configFile,
    String configType) throws ParserException, IOException {
    FileInputStream in = new FileInputStream(configFile);
    try {
      return ConfigurationFactory.getPKIConfiguration(tid, configType, in);
    }
    finally {
      in.close();
    }
  }


  /**
   * Configures simple-pki with custom settings.
   * Loads the global configuration for the PKI project from a file.
   *
   * @param configFile The configuration file.
   * @param configType The config profile type - xml, etc.
   */
  public void setConfiguration(File configFile, String configType)
    throws PKIException {

    try {
      SimplePKI.configuration_ = readConfiguration(tid_, configFile, configType);

      PKIFactory.getInstance().configure(SimplePKI.configuration_, tid_);
    }
    catch (ParserException ex) {
      throw new PKIException("Error while loading configuration file.",
                             ex, "PKI:1");
    }
    catch (IOException ex) {
      throw new PKIException("Error while loading configuration file.",
                             ex, "PKI:2");
    }
  }


  // CONSTRUCTOR

  /**
   * Create a new instance with global settings for PKI.
   *
   * @param tid The transactionId to use.
   * @param config Global settings for pki. Null not allowed.
   */
  public SimplePKI(TransactionId tid, PKIConfiguration config)
    throws PKIException {

    // tid_ is set before the null check, so the check does not depend on it.
    tid_ = tid;
    if (config==null) {
      throw new NullPointerException("Configuration must not be null.");
    }
    SimplePKI.configuration_ = config;
    // Every construction reinitialises the global configuration and logger, replacing whatever an
    // earlier instance set.
    Configurator.init(SimplePKI.configuration_, new DefaultLoggerConfig(), tid_);
  }


  /**
   * Create a new instance with global settings for PKI.
   *
   * @param tid The transactionId to use.
   * @param configFile Configuration file.
   * @param configType Configuration file type - xml, etc.
   */
  public SimplePKI(TransactionId tid, File configFile, String configType)
    throws PKIException {

    tid_ = tid;
    try {
      SimplePKI.configuration_ = readConfiguration(tid_, configFile, configType);

      // INIT GLOBAL CONFIGURATION
      Configurator.init(SimplePKI.configuration_, new DefaultLoggerConfig(), tid_);
    }
    catch (Exception ex) {
      // Any failure, including parse errors and missing files, is wrapped under the single code
      // PKI:0.
      throw new PKIException(ex.getMessage(), ex,
                             "PKI:0");
    }
  }


  /**
   * Create an instance with an empty global configuration and no profile.
   */
  public SimplePKI(TransactionId tid)
   throws PKIException {
   tid_ = tid;

   // No cert-stores are configured, and the instance has no profile until setProfile is called.
   SimplePKI.configuration_ =
     new DefaultPKIConfiguration(new CertStoreParameters[]{});

   // INIT GLOBAL CONFIGURATION
   Configurator.init(SimplePKI.configuration_, new DefaultLoggerConfig(), tid_);
  }


  // ************************************************************
  // Package private/protected and private data.
  // ************************************************************


  protected TransactionId tid_ = null;


  /**
   * Shared by all instances. The static validateCertificate restores this configuration after each
   * call.
   */
  protected static PKIConfiguration configuration_ = null;


  /**
   * Required by the instance validate methods, which throw PKIException while it is null.
   */
  protected PKIProfile profile_ = null;


}
