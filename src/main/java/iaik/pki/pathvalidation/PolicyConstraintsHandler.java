package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.pki.utils.Constants;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.PolicyConstraints;

/**
 * <p>
 * Handler for the Policy Constraints certificate extension
 * </p>
 * 
 * @see ExtensionHandler
 * @see ValidationStatus
 * @see iaik.x509.X509Certificate
 * @see iaik.x509.V3Extension
 * @see iaik.x509.extensions.PolicyConstraints
 */
class PolicyConstraintsHandler extends ExtensionHandler {

  /**
   * Creates a new policy constraints handler.
   */
  protected PolicyConstraintsHandler() {
  }

  /** {@inheritDoc} */
  public boolean handleExtension(ValidationStatus status, X509Certificate cert,
      V3Extension ext, TransactionId transId) throws ValidationException {

    // null extensions can be ignored
    if (ext == null) {
      return true;
    }

    log_.debug(transId, "Processing PolicyConstraints extension", null);

    // The caller must pass a PolicyConstraints extension here, or the cast throws
    // ClassCastException.
    PolicyConstraints pc = (PolicyConstraints) ext;

    // policy requirements of the current certificate (pc) and the validator's
    // requirement set (status) are collected.
    int explicitPolicy = pc.getRequireExplicitPolicy();
    int mappingPolicy = pc.getInhibitPolicyMapping();

    if (log_.isDebugEnabled()) {
      StringBuffer sb = new StringBuffer("requireExplicitPolicy (validator) = ");
      sb.append(status.getRequireExplicitPolicy()).append(
          Constants.LINE_SEPARATOR);
      sb.append("inhibitPolicyMapping (validator)  = ").append(
          status.getInhibitPolicyMapping()).append(Constants.LINE_SEPARATOR).append(Constants.LINE_SEPARATOR);
      sb.append("requireExplicitPolicy (PolicyConstraints extension)  = ").append(
          explicitPolicy).append(Constants.LINE_SEPARATOR);
      sb.append("inhibitPolicyMapping (PolicyConstraints extension) = ").append(
          mappingPolicy);
      log_.debug(transId, sb.toString(), null);
    }

    // The constraints can only restrict the values to lower ones
    if ((explicitPolicy >= 0)
        && (explicitPolicy < status.getRequireExplicitPolicy())) {
      status.setRequireExplicitPolicy(explicitPolicy);
    }
    if ((mappingPolicy >= 0)
        && (mappingPolicy < status.getInhibitPolicyMapping())) {
      status.setInhibitPolicyMapping(mappingPolicy);
    }

    if (log_.isDebugEnabled()) {
      StringBuffer sb = new StringBuffer("Updated variables:");
      sb.append(Constants.LINE_SEPARATOR);
      sb.append("requireExplicitPolicy (validator) = ").append(
          status.getRequireExplicitPolicy()).append(Constants.LINE_SEPARATOR);
      sb.append("inhibitPolicyMapping (validator)  = ").append(
          status.getInhibitPolicyMapping());
      log_.debug(transId, sb.toString(), null);
      
      log_.debug(transId, "Finnished processing of PolicyConstraints extension", null);
    }

    // This handler never fails the path. Any effect appears only through the lowered counters.
    return true;
  }
}
