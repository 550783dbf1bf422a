package iaik.pki.pathvalidation;

import iaik.asn1.ObjectID;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Checks one kind of certificate extension during chain validation. The static
 * {@link #handleExtension(String, ValidationStatus, X509Certificate, TransactionId)} dispatches an
 * extension OID to the handler registered for it.
 */
abstract class ExtensionHandler {

  /**
   * The log.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * The handlers by extension OID.
   */
  protected static Map handlers_ = new HashMap();

  /**
   * Extensions without a handler that are known: a certificate carrying one of them as critical
   * extension is accepted (authority and subject key identifier, CRL distribution points,
   * authority info access, extended key usage).
   */
  protected static Set knownExtensions_ = new HashSet(Arrays.asList(new String[] {
    "2.5.29.35", "2.5.29.14", "2.5.29.31", "1.3.6.1.5.5.7.1.1", "2.5.29.37" }));

  static {
    handlers_.put("2.5.29.17", new SubjectAltNameHandler());
    handlers_.put("2.5.29.32", new CertificatePoliciesHandler());
    handlers_.put("2.5.29.33", new PolicyMappingsHandler());
    handlers_.put("2.5.29.36", new PolicyConstraintsHandler());
    handlers_.put("2.5.29.54", new InhibitAnyPolicyHandler());
    handlers_.put("2.5.29.30", new NameConstraintsHandler());
    handlers_.put("2.5.29.19", new BasicConstraintsHandler());
    handlers_.put("2.5.29.15", new KeyUsageHandler());
  }

  /**
   * Handles the extension with the given OID of the certificate with the handler registered for
   * it; the handler gets null if the certificate has no such extension. An extension without a
   * handler is accepted if it is not critical or known.
   *
   * @param oid the OID of the extension, as dotted string
   * @param status the state of the validation
   * @param cert the certificate
   * @param transactionId the transaction id for logging
   * @return true if the extension is accepted, false if the certificate is invalid because of it
   *   (also if the extension cannot be parsed)
   * @throws ValidationException if the handler fails
   */
  static boolean handleExtension(String oid, ValidationStatus status, X509Certificate cert,
    TransactionId transactionId) throws ValidationException {
    ExtensionHandler handler = (ExtensionHandler) handlers_.get(oid);
    if (handler == null) {
      Set critical = cert.getCriticalExtensionOIDs();
      if (critical != null && critical.contains(oid) && !knownExtensions_.contains(oid)) {
        log_.info(transactionId, "Unknown critical extension " + oid + ".", null);
        return false;
      }
      return true;
    }
    V3Extension extension;
    try {
      extension = cert.getExtension(ObjectID.getObjectID(oid));
    } catch (X509ExtensionInitException e) {
      log_.info(transactionId, "Cannot parse extension " + oid + ".", e);
      return false;
    }
    return handler.handleExtension(status, cert, extension, transactionId);
  }

  /**
   * Checks the extension of the certificate.
   *
   * @param status the state of the validation, which the handler may change
   * @param cert the certificate
   * @param extension the extension, null if the certificate has none of its kind
   * @param transactionId the transaction id for logging
   * @return true if the extension is accepted, false if the certificate is invalid because of it
   * @throws ValidationException if the check fails
   */
  public abstract boolean handleExtension(ValidationStatus status, X509Certificate cert,
    V3Extension extension, TransactionId transactionId) throws ValidationException;

  /**
   * Creates a handler.
   */
  protected ExtensionHandler() {
  }
}
