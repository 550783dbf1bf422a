package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.InhibitAnyPolicy;

/**
 * This class processes the InhibitAnyPolicy extension from the certificate.
 */
class InhibitAnyPolicyHandler extends ExtensionHandler{
  /**
   * Processes the <code>InhibitAnyPolicy</code> extension from the certificate and lowers
   * the value <code>inhibitAnyPolicy</code> in the <code>ValidationStatus</code> to restrict further processing.
   * @param status the current validation status
   * @param cert the certificate to process
   * @param extension the inhibit any policy extension or <code>null</code>, if this extension is not present
   * @param tid the transaction ID for the current validation process which is used in any logging output
   * 
   * @return true, iff the check was successful.
   * @exception ValidationException
   * @see iaik.pki.pathvalidation.ValidationStatus
   */
  public boolean handleExtension (ValidationStatus status,
      X509Certificate cert, V3Extension extension, TransactionId tid) throws ValidationException {
    
    if (status.isLastCertificate()){
      return true; // skip all checks if last certificate
    }

    if (extension != null) {
      log_.debug(tid, "Processing InhibitAnyPolicy extension", null);
      InhibitAnyPolicy inhibitAnyPolicy = (InhibitAnyPolicy) extension;
      int skipCerts = inhibitAnyPolicy.getSkipCerts();
      log_.debug(tid, "value of skipCerts is " + skipCerts, null);
      if (skipCerts < 0){
        skipCerts = 0;
      }
      if (skipCerts < status.getInhibitAnyPolicy()) {
        log_.debug(tid, "changing value of inhibitAnyPolicy from " + status.getInhibitAnyPolicy() + " to "
            + skipCerts, null);
        status.setInhibitAnyPolicy(skipCerts);
      }
    }

    return true;
  }
  
  protected InhibitAnyPolicyHandler(){
    super();
  }
}
