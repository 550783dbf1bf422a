package iaik.pki.pathvalidation;

import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.logging.TransactionId;
import iaik.pki.utils.Constants;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.CertificatePolicies;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class contains a handler for the certificate policy extension.
 */
class CertificatePoliciesHandler extends ExtensionHandler {

  /**
   * Do the basic valiadtion of the certificate policies extension.
   *
   * @param valStatus
   *          Store all the necessary intermediate data of the path
   *          validation and the corresponding verification date.
   * @param cert
   *          The certificate whose CertificatePolicies extension has
   *          to be handled.
   * @param ext
   *          The certificate policy extension of the certificate.
   * @param tid
   *          The transaction id for the log statements.
   * @exception ValidationException
   *              If an unspecified error occurs.
   */
  protected void processCertificatePolicies(ValidationStatus valStatus, X509Certificate cert,
      V3Extension ext, TransactionId tid) throws ValidationException {

    log_.debug(tid, "Processing CertificatePolicies extension ", null);

    // get policy tree
    PolicyTree tree = valStatus.getPolicyTree();
    if (tree == null) {
      // policy tree is null
      log_.debug(tid, "Policy tree is null, exiting CertificatePolicies processing",
          null);
      return;
    }

    if (ext != null && ext instanceof CertificatePolicies) {
      CertificatePolicies certPolicies = (CertificatePolicies) ext;

      log_.debug(tid, "Policy tree (before processing CertificatePolicies " +
          "extension of certificate " + cert.getSubjectDN() + "):" +
          Constants.LINE_SEPARATOR + tree.toStringForDebug(), null);
      // get policies
        PolicyInformation[] policies = certPolicies.getPolicyInformation();
      // check policies
      if (policies == null || policies.length == 0) {
        // no policies included
        valStatus.clearPolicyTree();
        return;
      }

      // extension criticality
      boolean isCritical = ext.isCritical();
      // get certificate index
      int caNum = valStatus.getCertificateIndex();

      // possible anyPolicy node, handles later
      PolicyInformation anyPolicy = null;
      // possible anyPolicy qualifiers, handled later
      Set anyPolicyQualifiers = null;

      // process policies
      log_.debug(tid, new StringBuffer(String.valueOf(policies.length)).append(
          " policies included:").toString(), null);
      for (int i = 0; i < policies.length; i++) {
        // get next policy
          PolicyInformation policy = policies[i];

          log_.debug(tid, new StringBuffer("Policy number ").append(i + 1).append(
              ": ").append(policy.getPolicyIdentifier()).toString(), null);

        // qualifier set
        Set qualifiers = new HashSet();

        PolicyQualifierInfo[] policyQualifiers = policy.getPolicyQualifiers();
        if (policyQualifiers != null && policyQualifiers.length > 0) {
          log_.debug(tid, new StringBuffer(String.valueOf(policyQualifiers.length))
              .append(" policy quailifiers:").toString(), null);
          for (int j = 0; j < policyQualifiers.length; j++) {
            log_.debug(tid, new StringBuffer("Policy qualifier number ").append(
                j + 1).append(": ").append(policyQualifiers[j]).toString(), null);
            qualifiers.add(policyQualifiers[j]);
          }
        }

        // get policy OID
        String policyId = policy.getPolicyIdentifier().getID();
        // check type of policy (2.5.29.32.0 is anyPolicy)
        if (!policyId.equals(PolicyTree.ANY_POLICY)) {
          // no anyPolicy
          // policy possible not in expected policies
          boolean isValid = false;
          // get nodes of the level above
          List upperLevel = tree.getNodes(caNum - 1);

          // possible anyPolicy parent
          PolicyTree possDummy = null;

          // iterate thru upper nodes
          Iterator levelIter = upperLevel.iterator();
          while (levelIter.hasNext()) {
            PolicyTree node = (PolicyTree)levelIter.next();
            // handle the node
              // check if policy matches exp policie
              if (node.getExpectedPolicies().contains(policyId)) {
                // add policy node
                node.addChild(policyId, qualifiers, isCritical);
                possDummy = null;
                isValid = true;
              }
              // check if dummy node
              if (node.getValidPolicy() == PolicyTree.ANY_POLICY) {
                // possible dummy, save node
                possDummy = node;
              }
          } // levelIter

          // policy was not in expected policies, add to possible dummy
          if (possDummy != null && !isValid) {
            possDummy.addChild(policyId, qualifiers, isCritical);
          }
        } // policy not anyPolicy
        else {
          // save policy and qualifiers
          anyPolicy = policy;
            anyPolicyQualifiers = new HashSet(qualifiers);
        }
      } // policies loop

      // check anyPolicy handling
      if (anyPolicy != null && valStatus.getInhibitAnyPolicy() > 0) {
        // add dummy for all expected policies
        List upperLevel = tree.getNodes(caNum - 1);
        // iterate thru upper policies
        for (Iterator upIter = upperLevel.iterator(); upIter.hasNext();) {
          // get next upper policy tree
          PolicyTree upNode = (PolicyTree)upIter.next();
          // compute used expected policies
          Set unusedExpectedPolicies = new HashSet(upNode.getExpectedPolicies());

          // remove used expected policies
          for (Iterator usedIter = upNode.getChildren(); usedIter.hasNext();) {
            PolicyTree child = (PolicyTree)usedIter.next();
            unusedExpectedPolicies.remove(child.getValidPolicy());
          }

          // add dummy nodes for all unused policies
          for (Iterator expIter = unusedExpectedPolicies.iterator(); expIter.hasNext();) {
            upNode.addChild((String)expIter.next(), anyPolicyQualifiers,
                isCritical);
          }
        } // iter
      } // anyPolicy handling

      // prune tree
      PolicyTree pruned = tree.pruneTree(caNum - 1);

      if (pruned == null) {
        valStatus.clearPolicyTree();

        log_.debug(tid, new StringBuffer("Policy tree (after processing " +
            "certificate policies extension of certificate ").append(
            cert.getSubjectDN()).append("):").append(Constants.LINE_SEPARATOR)
            .append(pruned).toString(), null);
      }
      else {
        log_.debug(tid, new StringBuffer("Policy tree (after processing " +
            "certificate policies extension of certificate ").append(
            cert.getSubjectDN()).append("):").append(Constants.LINE_SEPARATOR)
            .append(pruned.toStringForDebug()).toString(), null);
      }
    }
    else {
      // no certificate policies extension
      log_.debug(tid, "No CertificatePolicies extension, clearing policy tree",
          null);
      valStatus.clearPolicyTree();
    }
  }

    public boolean handleExtension(ValidationStatus valStatus, X509Certificate cert,
        V3Extension ext, TransactionId tid) throws ValidationException {
        processCertificatePolicies(valStatus, cert, ext, tid);
        if (valStatus.getPolicyTree() == null
                && valStatus.getRequireExplicitPolicy() <= 0) {
            log_.debug(tid, new StringBuffer(
                "Policy tree is null and requireExplicitPolicy is ").append(
                valStatus.getRequireExplicitPolicy()).toString(), null);
            return false;
        }
        return true;
    }

  protected CertificatePoliciesHandler() {}

}
