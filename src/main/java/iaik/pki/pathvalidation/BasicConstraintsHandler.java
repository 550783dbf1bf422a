package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.pki.utils.Constants;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;

/**
 * This class contains a handler for the basic constraints extension.
 */
class BasicConstraintsHandler extends ExtensionHandler {

  /**
   * Validate the basic constraints extension. If the extension is missing,
   * the certificate is accepted as ca certificate unless a critical key usage
   * extension without the keyCertSign bit is present.
   *
   * @param valStatus
   *          Store all the necessary intermediate data of the path
   *          validation and the corresponding verification date.
   * @param cert
   *          The certificate whose basic constraints extension has to
   *          be handled.
   * @param ext
   *          The basic constraints extension of the certificate or
   *          null if there is no such extension.
   * @param tid
   *          The transaction id for the log statements.
   * @return true if the certificate is accepted, false if it is not a ca
   *          certificate.
   * @exception ValidationException
   *              If an unspecified error occurs.
   */
  public boolean handleExtension(ValidationStatus valStatus,
      X509Certificate cert, V3Extension ext, TransactionId tid) throws ValidationException {
    if (valStatus.isLastCertificate()) {
      // last certificate, basic constraints are not checked.
      return true;
    }

    boolean found = false;
    if (ext != null) {
      // basic constraints included
      log_.debug(tid, "Processing BasicConstraints extension ...", null);

      BasicConstraints bc = (BasicConstraints) ext;

      // is a ca
      found = bc.ca();

      // check path length constraint
      if (found) {
        int pathLenConstraint = bc.getPathLenConstraint();

        log_.debug(tid, new StringBuffer("Ca boolean is set.").append(
            Constants.LINE_SEPARATOR).append("PathLengthConstraint = ").append(
            pathLenConstraint).toString(), null);

        if (pathLenConstraint >= 0 &&
            pathLenConstraint < valStatus.getMaxPathLength()) {

          log_.debug(tid, new StringBuffer(
              "Changing maxPathLength variable from ").append(
              valStatus.getMaxPathLength()).append(" to ").append(
                  pathLenConstraint).toString(), null);

          valStatus.setMaxPathLength(pathLenConstraint);
        }
      }
    }
    else {
      log_.debug(tid, "No BasicConstraints extension extension included ", null);

      // check key usage
      try {
        KeyUsage ku = (KeyUsage) cert.getExtension(KeyUsage.oid);
        if (ku != null) {
          // key usage included
          boolean isCrit = ku.isCritical();

          if (isCrit) {
            // check if key cert sign bit is set
            found = ((ku.get() & 0x20) != 0);

            if (found) {
              log_.info(tid, "Certificate is accepted as CA certificate " +
                "because critical KeyUsage extension present and KeyCertSign " +
                "bit set ", null);
            }
          }
          else {
          	// non-critical key usage: accept as ca certificate
          	found = true;
          	log_.info(tid, "Certificate is accepted as CA certificate " +
          		"because KeyUsage extension is not critical", null);
          }
        }
        else {
          // no key usage included
          log_.debug(tid, "Certificate is accepted as CA certificate " +
              "because no KeyUsage extension included", null);
          found = true;
        }
      }
      catch (X509ExtensionInitException ex) {
        log_.debug(tid, "Certificate is accepted as CA certificate because " +
          "KeyUsage cannot be parsed", null);
        found = true;
      }
    }

    if (!found) {
      log_.info(tid, new StringBuffer("Not a ca certificate ")
                .append(cert)
                .toString(), null);
    }

    return found;
  }

  protected BasicConstraintsHandler() {}

}
