package iaik.pki.certretriever;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.GeneralName;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.ldap.Handler;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

/**
 * Retrieve an issuer certificate from the locations given in the
 * AuthorityInfoAccess extension.
 */
class AuthorityInfoAccessRetriever implements CertRetriever {

  // PUBLIC METHODS


  public void setTimeout(int timeout) {
    if (timeout<0) {
      throw new IllegalArgumentException("Timeout for downloading certificates"
                                         +" must not be negative.");
    }
    this.timeout_=timeout;
  }

  /**
   * Synchronized, so concurrent lookups on one instance run one after another, each possibly
   * waiting timeout_ per location.
   */
  public synchronized X509Certificate getCertificate(X509Certificate cert,
                                                     TransactionId tid) {
    if (cert == null) {
      throw new NullPointerException("Certificate must not be null.");
    }
    AuthorityInfoAccess authInfoAccessExt = null;
    try {
      authInfoAccessExt = (AuthorityInfoAccess) cert.getExtension(
          AuthorityInfoAccess.oid);
    }
    catch (X509ExtensionInitException ex) {
      log_.error(tid, "Error getting AuthorityInfoAccess extension.", ex);
      // An unparsable extension yields null, just like a missing one.
      return null;
    }

    if (authInfoAccessExt == null) {
      return null;
    }
    // Extract all access descriptions for the CA
    // which can be an access method id-ad-caIssuers
    // or id-ad-ocsp.
    Enumeration/*<AccessDescription>*/ authInfoAccesses =
        authInfoAccessExt.getAccessDescriptions();

    // Evaluate all AccessDescription, which could have access method
    // id-ad-caIssuers
    while (authInfoAccesses.hasMoreElements()) {
      AccessDescription currentAccessDescription =
          (AccessDescription) authInfoAccesses.nextElement();

      // Only caIssuers descriptions are used. OCSP and other access methods are skipped.
      if (currentAccessDescription.getAccessMethod().equals(ObjectID.caIssuers)) {
        GeneralName gn = currentAccessDescription.getAccessLocation();
        int gnType = gn.getType();
        // It is a URI
        if (gnType == GeneralName.uniformResourceIdentifier) {
          String uriLoc = (String) gn.getName();
          log_.debug(tid, "Trying to retrieve certificate from: "+uriLoc+".",
                     null);

          URL urlLoc = null;
          try {
            urlLoc = new URL(uriLoc);
          } catch (MalformedURLException e) {
            log_.info(tid,
                "No ldap handler registered, trying IAIK version explicitely.",
                null);
            // Try it with provided LDAP handler.
            if (uriLoc.toLowerCase().startsWith("ldap://")) {
              try {
                urlLoc = new URL(null, uriLoc, new Handler());
              }
              catch (MalformedURLException ex) {
                log_.warn(tid, "Invalid URL: "+uriLoc+".", ex);
              }
            }
          }

          CertDownloadThread thr
                                = new CertDownloadThread(this, uriLoc,
                                  urlLoc, tid);
          thr.start();
          try {
            // Waits at most timeout_ milliseconds. An interrupt just ends the wait early.
            thr.join(timeout_);
          }
          catch (InterruptedException ex) {
            //  Ignore.
          }

          //  2 cases are basically possible:
          //  error is not null if an error occurred.
          //  cert is not null if a cert was retrieved.
          //  If both are null downloadthread timed out.
          thr.deactivate();
          // The thread is deactivated before this check, so a late finish cannot start parsing
          // after the result has been judged.
          if (thr.isDownloaded()) {
            log_.debug(tid, "Certificate successfully downloaded.", null);
            //  Return retrieved directly.
            // The first location that delivers a certificate ends the search, and remaining URIs
            // are not tried.
            return thr.getCertificate();
          }
          else {
            //  An error occurred.
            if (thr.getError()==null) {
              //  Timed out.
              thr.abort();
              // Neither downloaded nor failed means the join timed out. abort interrupts the
              // thread and closes its stream.
              log_.info(tid, "Connection timeout when trying to download"
                        +" certificate from \""+uriLoc+"\".", null);
            }
            else {
              //  Other error.
              log_.warn(tid, "An error occured when downloading certificate"
                        +" from \""+uriLoc+"\": "+thr.getError().getMessage(),
                        null);
            }
            //  Destroy instance.
            thr = null;
          }
        }
        else {
          //  Only support uniformResourceIdentifier at the moment.
          log_.info(tid,
                     "Can't handle GeneralName :" + gn.toString(),
                     null);
        }
      }
    }
    return null;
  }


  // PROTECTED VARS AND CONSTRUCTORS


  protected AuthorityInfoAccessRetriever() {
  }


  /**
   * 120000 ms is 2 minutes per location. Three caIssuers URIs that all time out can take up to 6
   * minutes.
   */
  protected int timeout_= 1000*120;


  /**
   * Our logger instance
   */
  protected static Log log_ = LogFactory.getLog("pki");


}
