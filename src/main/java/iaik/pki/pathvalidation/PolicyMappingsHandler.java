package iaik.pki.pathvalidation;

import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyMapping;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.logging.TransactionId;
import iaik.pki.utils.Constants;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.PolicyMappings;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Handler for the Policy Mappings certificate extension
 * </p>
 * 
 * @see ExtensionHandler
 * @see ValidationStatus
 * @see iaik.x509.X509Certificate
 * @see iaik.x509.V3Extension
 * @see iaik.x509.extensions.PolicyMappings
 */
class PolicyMappingsHandler extends ExtensionHandler {

  /** OID of anyPolicy */
  private final static String ANY_POLICY = "2.5.29.32.0";

  /**
   * Creates a new policy mappings handler.
   */
  protected PolicyMappingsHandler() {
  }
  
  /**
   * {@inheritDoc}
   */
  public boolean handleExtension(ValidationStatus status,
      X509Certificate cert, V3Extension ext, TransactionId transId)
      throws ValidationException {

    // no further processing required for null extensions or final certificates
    if ((ext == null) || (status.isLastCertificate())) {
      // The end-entity certificate's mappings are never applied, so a final certificate passes
      // whatever it contains.
      return true;
    }

    // The caller must pass a PolicyMappings extension here, or the cast throws ClassCastException.
    PolicyMappings pm = (PolicyMappings) ext;
    PolicyMapping[] mappings = pm.getMappings();

    // With no pairs there is nothing to map, and the policy tree is left as it is.
    if ((mappings == null) || (mappings.length == 0)) {
      return true;
    }
    // process policy mappings extension
    log_.debug(transId, "Processing policy mappings extension", null);

    // map assigns to an issuerDomainPolicy all related
    // subjectDomainPolicies, where the elements of the map are of type String
    // sets.
    Map map = new HashMap();

    // gather mapping information and check, whether policies are mapped to
    // or from any-policy
    log_.debug(transId, mappings.length
        + " issuerDomainPolicy - subjectDomainPolicy pairs found", null);
    PolicyMapping mapping;
    String issuerDomainPolicy;
    String subjectDomainPolicy;
    Set subjectDomainPolicies;
    for (int i = 0; i < mappings.length; i++) {
      mapping = mappings[i];
      issuerDomainPolicy = mapping.getIssuerDomainPolicy().getID();
      subjectDomainPolicy = mapping.getSubjectDomainPolicy().getID();
      if (log_.isDebugEnabled()) {
        StringBuffer sb = new StringBuffer("pair number ");
        sb.append(i + 1).append(":").append(Constants.LINE_SEPARATOR);
        sb.append(" issuerDomainPolicy: ").append(issuerDomainPolicy);
        sb.append(Constants.LINE_SEPARATOR);
        sb.append("subjectDomainPolicy: ").append(subjectDomainPolicy);
        log_.debug(transId, sb.toString(), null);
      }
      // Every pair is checked before the tree is touched, so a rejected extension leaves the tree
      // unchanged. One pair naming anyPolicy on either side fails the whole extension.
      if (((issuerDomainPolicy.equals(ANY_POLICY)) || (subjectDomainPolicy
          .equals(ANY_POLICY)))) {
        // Mapping to or from anyPolicy lets the check fail.
        log_
            .debug(
                transId,
                "Mapping to and from anyPolicy is not permitted: ",
                null);
        return false;
      }
      // Pairs sharing an issuer policy collect into one set. For example, (A,B), (A,C) and (A,B)
      // give A -> {B, C}.
      subjectDomainPolicies = (Set) map.get(issuerDomainPolicy);
      // if no mapped policies for the current domain policy known, create new
      // set
      if (subjectDomainPolicies == null) {
        subjectDomainPolicies = new HashSet();
        map.put(issuerDomainPolicy, subjectDomainPolicies);
      }
      // add current mapping
      subjectDomainPolicies.add(subjectDomainPolicy);

    } // for i, process the i-th mapping

    // The anyPolicy check above still applies without a tree. Only the tree adjustment is skipped.
    PolicyTree pt = status.getPolicyTree();
    if (pt == null) {
      log_.debug(transId, "policy tree is null, exiting "
          + "PolicyMappings processing", null);
      return true;
    }
    
    // The counter is read once. Zero or less selects the deletion branch for every issuer policy
    // in the map.
    int inhibitPolicyMapping = status.getInhibitPolicyMapping();    
    int certificateIndex = status.getCertificateIndex();
    
    // the policy tree is not NULL, so adjust the policy tree using the
    // previously constructed map

    // iterate through the (parent's) valid policies
    List nodes = pt.getNodes(certificateIndex);
    for (Iterator j = map.keySet().iterator(); j.hasNext();) {
      issuerDomainPolicy = (String) j.next();
      subjectDomainPolicies = (Set) map.get(issuerDomainPolicy);
      if (inhibitPolicyMapping > 0) {
        // policy mapping is allowed
        boolean mappedNodeFound = false;

        // remember the any-policy node, in order to add a new child,
        // if no node with valid_policy = issuerDomainPolicy can be
        // found
        PolicyTree anyNode = null;

        for (Iterator jt = nodes.iterator(); jt.hasNext();) {
          PolicyTree node = (PolicyTree) jt.next();
          String validPolicy = node.getValidPolicy();
          // Every node with a matching valid policy receives the mapped set, not only the first
          // one.
          if (validPolicy.equals(issuerDomainPolicy)) {
            // If there is a node (with valid policy
            // = issuerDomainPolicy) set the expected policy set
            // to the subjectDomainPolicies.
            node.setExpectedPolicies(subjectDomainPolicies);
            mappedNodeFound = true;

          } else if (validPolicy.equals(ANY_POLICY)) {
            // remember the node
            anyNode = node;
          }
        }
        // No node with valid policy = issuerDomainPolicy exists, but an
        // any-policy node does: add a node below its parent.
        if ((!mappedNodeFound) && (anyNode != null)) {
          // The new node becomes a sibling of the anyPolicy node, at the same depth.
          PolicyTree parent = anyNode.getParent();
          try {
            CertificatePolicies certPolicies = (CertificatePolicies) cert
                .getExtension(CertificatePolicies.oid);
            PolicyInformation[] pis = certPolicies.getPolicyInformation();
            Set pqi = new HashSet();

            // go through the policy informations and collect the qualifiers
            // of any-policy
            for (int i = 0; i < pis.length; i++) {
              PolicyInformation pi = pis[i];
              // Qualifiers of every anyPolicy entry in the certificate are carried over. A null
              // qualifier array contributes nothing.
              if (ANY_POLICY.equals(pi.getPolicyIdentifier().getID())) {
                PolicyQualifierInfo[] qualifiers = pi.getPolicyQualifiers();
                if (qualifiers != null) {
                  for (int j2 = 0; j2 < qualifiers.length; j2++) {
                    pqi.add(qualifiers[j2]);
                  }
                }
              }
            }

            // add a new node below the parent of the anyPolicy node.
            // valid policy is the issuerDomainPolicy, the expected policies
            // are the mapped ones.
            parent.addChild(issuerDomainPolicy, pqi,
                certPolicies.isCritical()).setExpectedPolicies(
                subjectDomainPolicies);
          } catch (X509ExtensionInitException ex) {
            // ignored, no node is added
          }
        }

      } else {
        // policy mapping is not allowed (the "inhibitPolicyMapping" is zero):
        // delete all parent's nodes, whose valid_policy is issuerDomainPolicy

        PolicyTree node;
        // erase node from nodes and from tree
        for (Iterator i1 = nodes.iterator(); i1.hasNext();) {
          node = (PolicyTree) i1.next();
          if (node.getValidPolicy().equals(issuerDomainPolicy)) {
            log_.debug(transId, "removing node with valid policy "
                + node.getValidPolicy()
                + " because policyMapping variable is zero", null);
            // Removing through the iterator keeps the node list in step with the tree.
            i1.remove();
            node.getParent().removeChild(node);
          }
        }

        // prune the policy tree
        if (log_.isDebugEnabled()) {
          StringBuffer sb = new StringBuffer("pruning policy tree");
          sb.append(Constants.LINE_SEPARATOR);
          sb.append("policy tree before pruning: ").append(
              Constants.LINE_SEPARATOR);
          sb.append(pt.toStringForDebug());
          log_.debug(transId, sb.toString(), null);
        }

        // If pruning leaves nothing, the validation status is cleared, the remaining issuer
        // policies are skipped and pt stays null for the final log.
        pt = pt.pruneTree(certificateIndex - 1);
        if (pt == null) {
          // empty policy tree => clear policy tree in the validation status
          status.clearPolicyTree();
          log_.debug(transId, "policy tree after pruning: " + pt, null);
          break;
        } else {
          StringBuffer sb = new StringBuffer("policy tree after pruning: ");
          sb.append(Constants.LINE_SEPARATOR);
          sb.append(pt.toStringForDebug());
          log_.debug(transId, sb.toString(), null);
        }
      }
      // end if inhibitPolicyMapping > 0
    } // for j

    // log status
    if (pt == null) {
      if (log_.isDebugEnabled()) {
        StringBuffer sb = new StringBuffer(
            "Policy tree (after processing policy mappings extension of certificate ");
        sb.append(cert.getSubjectDN()).append("):");
        sb.append(Constants.LINE_SEPARATOR);
        sb.append(pt);
        log_.debug(transId, sb.toString(), null);
      }
    } else if (log_.isDebugEnabled()) {
      StringBuffer sb = new StringBuffer(
          "Policy tree (after processing policy mappings extension of certificate ");
      sb.append(cert.getSubjectDN()).append("):");
      sb.append(Constants.LINE_SEPARATOR);
      sb.append(pt.toStringForDebug());
      log_.debug(transId, sb.toString(), null);
    }
    return true;
  } // handleExtension( ... )
} // PolicyMappingsHandler
