package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

/**
 * This class processes the KeyUsage extension from the certificate. Just checks
 * whether certificate signing is allowed with this certificate.
 */
class KeyUsageHandler extends ExtensionHandler{

  /**
   * Processes the key usage extension from the certificate and checks whether certificate signing
   * is allowed with this certificate.
   * @param status the current validation status
   * @param cert the certificate to process
   * @param extension the key usage extension or <code>null</code>, if this extension is not present
   * @param tid the transaction ID for the current validation process which is used in any logging output
   * 
   * @return true, iff the check was successful.
   * @exception ValidationException
   */
  public boolean handleExtension (ValidationStatus status,
      X509Certificate cert, V3Extension extension, TransactionId tid) throws ValidationException {
    
    if (status.isLastCertificate()){
      return true; // skip all checks if last certificate
    }
    
    if (extension == null) {
      // no keyUsage extension present
      return true;
    }
    else {
      log_.debug(tid, "Processing KeyUsage extension.",null);
      KeyUsage keyUsage = (KeyUsage) extension;
      // if certificate signing (bit value 32) isn't permitted,
      // regard CA certificate as invalid
      if (!keyUsage.isSet(32)) {
        log_.info(tid, "Certificate signing not permitted.", null);
        return false;
      }
      // else certificate signing is permitted
    }

    return true;
  }

  protected KeyUsageHandler(){
    super();
  }
}
