package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.Configurator;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.revocation.archive.Archive;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.Date;

/** 
 * This Class provides functionality common to all implementations of
 * <code>RevocationSourceStore</code> 
 * 
 */
public abstract class AbstractRevocationSourceStore
  implements RevocationSourceStore {


  /** 
   * Object which gets used to write log entries.
   * 
   */
  protected static Log log_ = LogFactory.getLog("pki");


  /** 
   * Default time tolerance for date comparisons.
   * 
   */
  protected static final long DEFAULT_TOLERANCE = 10000l;


  /** 
   * The time tolerance for date comparisons.
   * 
   */
  protected static long TOLERANCE = DEFAULT_TOLERANCE;


  /**
   * Key of the PKI property holding the time tolerance.
   * 
   */
  public static final String TIME_TOLERANCE_KEY =
    "AbstractRevocationSourceStore.TimeTolerance";


  /**
   * This Date is used as a placeholder for the latest time to save creating new Date instances.
   * 
   */
  protected static Date currentDate_ = new Date();


  static {
    // Read once at class load. A missing property falls back to 10000 ms (10 s); later property
    // changes are not picked up.
    TOLERANCE = Configurator.getPKIPropertyAsLong(TIME_TOLERANCE_KEY,
     DEFAULT_TOLERANCE);
  }
 

  /** 
   * Checks if a RevocationSource is current enough to be used for
   * checking a certificate's validity.
   * <p>
   *   A RevocationSource is rejected if: <br>
   *   1. its time (moved back by the lifecycle time for a CRL, or replaced by
   *      the archive cutoff for an OCSP response) lies after the end of the
   *      validity period of the certificate, or <br>
   *   2. the verification date lies after its time and its next update lies
   *      before the verification date. <br>
   *   A missing next update field is only logged as a warning.
   * <p>
   * @param  rs_                  The revocationsource.
   * @param  at_                  The date of verification.
   * @param  end_                 The end of the validity period of the
   *                              certificate to check.
   * @param  id_                  Identifier for logging purposes. 
   */
   protected boolean acceptRevocationSource(RevocationSource rs_,
     Date at_, Date end_, TransactionId id_) {
 
    // This is the thisUpdate of a CRL or the producedAt of an OCSP response.
    Date time = rs_.getTime();
    Date valid = time;
    if (rs_.getType().equals("crl")) {
      long life = rs_.getLifeCycleTime();
      if (life > 0) {
        // Only a positive lifecycle moves the time back. For example, a time of 12:00 with a
        // lifecycle of 3600000 ms gives a valid time of 11:00.
        valid = new Date(time.getTime() - life);
      }
    } else
      if (rs_.getType().equals("ocsp")) {
        // The cast relies on the type "ocsp" being reported only by OCSPRevocationSource
        // instances. A present archive cutoff replaces the time entirely.
        Date cut = ((OCSPRevocationSource)rs_).getArchiveCutoff();
        if (cut != null) {
          valid = cut;
        }
      }
    
    // check 1
    if (compareDates(end_, valid) < 0) {
      log_.info(id_,"Revocation info out of age (issued too long after "+
        "certificate's validity period).",null);
      return false;
    }
 
    // check 2
    if (compareDates(at_, time) > 0) {
      Date nextUpdate = rs_.getNextUpdate();
      if (nextUpdate == null) {
        log_.warn(id_,"Revocation info maybe out of date, because it does not "+
          "contain a next update field.",null);
        // A missing next update is accepted here, not rejected.
        return true;
      }
 
      // Rejected only if next update lies more than TOLERANCE before the verification date.
      if (compareDates(nextUpdate, at_) < 0) {
          log_.info(id_,"Revocation info is out of age (next update before "+
            "verification date).",null);
          return false;
      }
    }
 
    return true;
  }
 
 
  /** 
   * Compares two dates.
   * 
   * @return   -1 if d1 is a date more than TOLERANCE milliseconds before d2.
   *           1 if d1 is a date more than TOLERANCE milliseconds after d2.
   *           0 otherwise.
   * @param  d1_                  The first date for comparison.
   * @param  d2_                  The second date for comparison.
   */
  protected static int compareDates(Date d1_, Date d2_) {
    // Both arguments are mandatory, so callers must not pass a null end or verification date.
    if (d1_ == null) 
      throw new NullPointerException("Argument \"d1\" must not be null.");
 
    if (d2_ == null)
      throw new NullPointerException("Argument \"d2\" must not be null.");
    
    // For example, with TOLERANCE 10000, d1 = 15000 and d2 = 0 gives 1, while d1 = 5000 gives 0.
    // Because of this, the relation is not transitive.
    long diff = d1_.getTime() - d2_.getTime();
    if (Math.abs(diff) <= TOLERANCE) {
      return 0;
    } else if (diff > 0) {
      return 1;
    } else
      return -1;
  }
 

  /**
   * Returns the current date, reusing a shared Date instance.
   * WARNING: any alterations to the return value will affect subsequent calls to this method. 
   * @return returns the current date.
   * 
   */
  protected static synchronized Date getCurrentDate() {
    // The lock only covers the update. Every caller receives the same instance, so a later call
    // changes the value earlier callers still hold.
    currentDate_.setTime(System.currentTimeMillis());
    return currentDate_;
  }


  /**
   * Returns the <code>RevocationSource</code> if present in the store.
   * 
   * @param uri_ The uri of the source used to find it.
   * @param type_ The type of the source, "crl" for CRLs and "ocsp" for OCSPResponses.
   * @param at_ The date when the certificate should have been valid.
   * @param minNextUpdate_ The maximum age of the revocation information in milliseconds: negative means it is always fetched anew, 0 that it is used until its next update.
   * @param cert_ The certificate which has revocation informations matching the given uri and type.
   * @param supplementalSource_ A supplemental <code>RevocationSource</code> to be used if acceptable, may be <code>null</code>.
   * @param returnSupplemental_ If <code>true</code> a corresponding supplemental source if any is returned. 
   * @param id_ To be used for logging purposes. 
   * @param supplementalRequestData_ Extra information about the <code>RevocationSource</code> which is sent along with the <code>RevocationSource</code> to the retriever. 
   * @return Returns a <code>RevocationSource</code> if present in the store for the current date, <code>null</code> otherwise.
   * @throws RevocationStoreException If an unrecoverable error occurs. 
   * 
   * @see RevocationSource
   */
  public abstract RevocationSource getRevocationSource(
    String uri_, String type_, Date at_, long minNextUpdate_, 
    X509Certificate cert_, RevocationSource supplementalSource_,
    boolean returnSupplemental_, Collection supplementalRequestData_,
    TransactionId id_)
    throws RevocationStoreException;

  
  /** 
   * Configures the revocation subsystem.
   * 
   * @param  config_            The revocation configuration.
   */
  public abstract void configure(RevocationConfiguration config_)
    throws RevocationStoreException;


  /** 
   * Sets the <code>Archive</code> instance to be used.
   * 
   * @param  archive_  The new archive.
   */
  public abstract void setArchive(Archive archive_);


  /** 
   * Sets the <code>RevocationInfoRetriever</code> instance for the specified type of revocation info.
   * 
   * @param  retriever_  The Retriever.
   * @param  type_       The type.
   */
   public abstract void setRetriever(RevocationInfoRetriever retriever_,
     String type_)
     throws RevocationStoreException;


  /**
   * Returns the <code>RevocationInfoRetriever</code> instance for the specified type of revocation info.
   * 
   * @return The retriever for the given type.
   * @param type_ The type for which the desired implementation is to be returned.
   * 
   * @see iaik.pki.store.revocation.RevocationSource
   * @see iaik.pki.store.revocation.CRLRevocationSource
   * @see iaik.pki.store.revocation.OCSPRevocationSource
   */
  public abstract RevocationInfoRetriever getRetriever(String type_)
    throws RevocationStoreException;
    

}
