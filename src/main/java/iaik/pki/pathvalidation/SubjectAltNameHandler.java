package iaik.pki.pathvalidation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectAltName;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Checks the subject DN and the subject alternative names (e-mail addresses, DNS names, directory
 * names, URIs and IP addresses) of a certificate against the permitted and excluded subtrees
 * collected from the name constraints of the certificates above it. Without subject alternative
 * names, the e-mail addresses of the subject DN are checked as rfc822 names (RFC 5280 4.2.1.10).
 */
class SubjectAltNameHandler extends ExtensionHandler {

  /**
   * Checks the names of the certificate.
   *
   * @param status the state of the validation, holding the permitted and excluded subtrees
   * @param cert the certificate
   * @param extension the subject alternative name extension, null if there is none
   * @param tid the transaction id for logging
   * @return true if every name is permitted and none excluded
   * @exception ValidationException never
   */
  public boolean handleExtension(ValidationStatus status, X509Certificate cert,
    V3Extension extension, TransactionId tid) throws ValidationException {
    PermittedSubtrees permitted = status.getPermittedSubtrees();
    ExcludedSubtrees excluded = status.getExcludedSubtrees();

    Name subject = (Name) cert.getSubjectDN();
    if (!permitted.checkDNConstraint(subject, permitted.directoryNameSet_)
      || excluded.checkDNConstraint(subject, excluded.directoryNameSet_)) {
      log_.info(tid, "Subject DN " + subject + " not permitted by name constraints.", null);
      return false;
    }
    if (extension == null) {
      String[] emails = subject.getRDNs(ObjectID.emailAddress);
      for (int i = 0; emails != null && i < emails.length; i++) {
        if (!(matches(permitted, GeneralName.rfc822Name, emails[i], true)
          && !matches(excluded, GeneralName.rfc822Name, emails[i], false))) {
          log_.info(tid, "E-mail address " + emails[i] + " of the subject DN not permitted by "
            + "name constraints.", null);
          return false;
        }
      }
      return true;
    }

    log_.debug(tid, "Processing SubjectAltName extension.", null);
    Enumeration names = ((SubjectAltName) extension).getGeneralNames().getNames();
    while (names.hasMoreElements()) {
      GeneralName name = (GeneralName) names.nextElement();
      if (!(matches(permitted, name.getType(), name.getName(), true)
        && !matches(excluded, name.getType(), name.getName(), false))) {
        log_.info(tid, "Subject alternative name " + name
          + " not permitted by name constraints.", null);
        return false;
      }
    }
    return true;
  }

  /**
   * Tells whether the name lies in the set. A set that is not restricted holds every name if it
   * is the permitted set and none if it is the excluded set. Name types without constraints
   * (x400 addresses and others) lie in the permitted and not in the excluded set.
   *
   * @param set the permitted or excluded subtrees
   * @param type the type of the name, a GeneralName constant
   * @param name the name: a Name for a directoryName, else a String
   * @param permitted true for the permitted, false for the excluded subtrees
   * @return true if the name lies in the set
   */
  protected boolean matches(NameConstraintSet set, int type, Object name, boolean permitted) {
    Collection constraints;
    switch (type) {
      case GeneralName.rfc822Name:
        constraints = set.rfc822NameSet_;
        break;
      case GeneralName.dNSName:
        constraints = set.dNSNameSet_;
        break;
      case GeneralName.directoryName:
        return set.checkDNConstraint((Name) name, set.directoryNameSet_);
      case GeneralName.uniformResourceIdentifier:
        constraints = set.uriSet_;
        break;
      case GeneralName.iPAddress:
        constraints = set.iPAddressSet_;
        break;
      default:
        return permitted;
    }
    if (NameConstraintSet.emptyCheck(constraints)) {
      return permitted;
    }
    String value = ((String) name).toLowerCase();
    for (Iterator iter = constraints.iterator(); iter.hasNext();) {
      String constraint = (String) iter.next();
      boolean match;
      switch (type) {
        case GeneralName.rfc822Name:
          int at = value.indexOf('@');
          match = at != -1
            && set.checkRFC822Constraint(value, value.substring(at + 1), constraint, permitted);
          break;
        case GeneralName.dNSName:
          match = set.checkDNSConstraint(value, constraint, permitted);
          break;
        case GeneralName.uniformResourceIdentifier:
          match = set.checkURIConstraint(value, constraint);
          break;
        default:
          match = set.checkIPAddressConstraint(value, constraint);
      }
      if (match) {
        return true;
      }
    }
    return false;
  }

  /**
   * Creates the handler.
   */
  protected SubjectAltNameHandler() {
    super();
  }
}
