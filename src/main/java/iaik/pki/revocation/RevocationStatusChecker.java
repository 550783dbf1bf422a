package iaik.pki.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIRuntimeException;
import iaik.pki.store.revocation.RevocationSourceStore;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class implements a {@link CertificateStatusChecker} that is just used to
 * dispatch to specialized {@link CertificateStatusChecker}s.
 */
class RevocationStatusChecker implements CertificateStatusChecker {

  /**
   * The certificate chains.
   */
  protected Collection certificateChains_;

  /**
   *  The extraneously provided revocation sources.
   */
  protected Collection revocationSources_;

  /**
   * Map from revocation source type to the CertificateStatusChecker handling it.
   */
  protected Map statusCheckingHandler_ = new HashMap();

  /**
   * Revocation source store.
   */
  protected static RevocationSourceStore revocationSourceStore_;


  /**
   * Reference to the configuration.
   */
  protected RevocationConfiguration config_;

  /** Logging facility */
  protected static Log log_ = LogFactory.getLog("pki");



  /**
   * Return the certificate chains.
   */
  public Collection getCertificateChains() {
    return certificateChains_;
  }



  /**
   * Return the extraneously provided revocation sources.
   */
  public Collection getRevocationSources(){
    return revocationSources_;
  }



  /** 
   * Add a CertificateStatusChecker handling the given source type.
   * @param sourceType can be one identifier of the source types (RevocationSourceTypes)
   */
  public void addStatusCheckingHandler(String sourceType, CertificateStatusChecker handler) {
    if (!RevocationSourceTypes.ALL.contains(sourceType)) {
      throw new PKIRuntimeException (
        "Illegal revocation source type " + sourceType,
        null,
        getClass().getName() + ":1");
    }

    // A second handler for the same source type replaces the first.
    statusCheckingHandler_.put(sourceType, handler);
  }



  /**
   * Returns the revocation status of the given certificate, asking the
   * configured checkers in the order preferred by the profile.
   * @param time the time at which the certificate status
   * is to be determined.
   */
  public RevocationStatus getCertificateStatus(X509Certificate target,
    X509Certificate issuer, PublicKey issuerPublicKey, Date time, String chainingMode,
    SupplementalRevocationSources supplSources, RevocationTrustProfile trustProfile, RevocationProfile profile, 
    TransactionId tid) 
    throws StatusCheckingException, X509ExtensionException {

    // configure must run before any lookup; an unconfigured checker throws instead of asking its
    // handlers.
    if (config_ == null) throw new StatusCheckingException(
      "Status checking not yet configured", null, getClass().getName() + ":2");
    
    if (profile == null) throw new NullPointerException("profile mustn't be null");

    RevocationStatus status = null;      
    // Handlers are asked in the profile's order; types with no registered handler are skipped with
    // a warning.
    String[] sourceTypes = profile.getPreferredServiceOrder(target);
    // Capacity 2 matches the two handlers registered by the constructor.
    ArrayList handlerList = new ArrayList(2);

    for (int i=0; i<sourceTypes.length; i++) {
      CertificateStatusChecker handler = 
        (CertificateStatusChecker)statusCheckingHandler_.get(sourceTypes[i]);

      if (handler != null) handlerList.add(handler);
      else log_.warn(tid, "No serivce configured for " + sourceTypes[i] + ", ... ignored", null);
    }

    Iterator iter = handlerList.iterator();
    while (iter.hasNext()) {
      CertificateStatusChecker handler = (CertificateStatusChecker)iter.next();

      try {
        status = handler.getCertificateStatus(target, issuer, issuerPublicKey, time, chainingMode,
          supplSources, trustProfile, profile, tid);
        // A Valid or Invalid result is final and stops the search. Unknown with reason
        // CertificateOnHold also stops it. Any other Unknown lets the next handler try, but it is
        // kept if no later handler answers.
        if ((status.getStatusCode() == "Valid")
          || (status.getStatusCode() == "Invalid")) {
          log_.debug(tid, "Revocation status checked", null);
          break;
        } else if (   (status.getStatusCode() == "Unknown")
          && ((RevocationStatusUnknown)status).getUnknownReason() == "CertificateOnHold") {
          log_.debug(tid, "Revocation status checked", null);
          break;
        }
        else continue;
      } catch (StatusCheckingException ex) {
        // A failing handler is logged and skipped, and a status from an earlier handler, if any,
        // is kept.
        log_.error(tid, "Error getting certificate status (" + 
          ex.getMessage() + "). Trying next service.", null);
      }
    }

    // Null only when no handler ran or every one threw; the Unknown status is dated with the
    // requested time, which must not be null.
    if (status == null) {
  		status = new UnknownStatus(time, "NoServiceConfigured");
    }

   	return status;
  }



  /** 
   * Configure the status checking, is thread-safe and throws {@link StatusCheckingException}.
   */
  public synchronized void configure(RevocationConfiguration config) throws StatusCheckingException {
    if (config == null) throw new NullPointerException("Can't configure with null");
    // A second call throws, even with the same configuration.
    if (config_ != null) throw new StatusCheckingException("Same object mustn't be configured twice",
      null, getClass().getName() + ":1");

    config_ = config;

    // Every registered handler gets the same configuration; a handler added after this call is not
    // configured.
    Iterator values = statusCheckingHandler_.values().iterator();
    while (values.hasNext()) {
      CertificateStatusChecker handler = (CertificateStatusChecker)values.next();
      handler.configure(config);
    }
  }



  /**
   * Set the RevocationSourceStore.
   */
  public void setRevocationSourceStore(RevocationSourceStore revocationSourceStore){
    // The store is only passed on to each registered handler; the static revocationSourceStore_ of
    // this class is not assigned.
    Iterator values = statusCheckingHandler_.values().iterator();
    while (values.hasNext()) {
      CertificateStatusChecker handler = (CertificateStatusChecker)values.next();
      handler.setRevocationSourceStore(revocationSourceStore);
    }
  }
  


  /**
   * Create an instance of a certificate status checker.
   */
  public RevocationStatusChecker() throws StatusCheckingException { 
    // Both types must be in RevocationSourceTypes.ALL or addStatusCheckingHandler throws.
    addStatusCheckingHandler("crl", new CRLCertificateStatusChecker());
    addStatusCheckingHandler("ocsp", new OCSPCertificateStatusChecker());
  }

} // class RevocationStatusChecker
