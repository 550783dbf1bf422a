package iaik.pki.pathvalidation;

/**
 * The state of a chain validation that the extension handlers read and change.
 */
interface ValidationStatus {

  /**
   * @return true if the certificate under validation is the last (leaf) certificate
   */
  public boolean isLastCertificate();

  /**
   * @return the index of the certificate under validation, 1 for the first below the anchor
   */
  public int getCertificateIndex();

  /**
   * @return the max_path_length constraint
   */
  public int getMaxPathLength();

  /**
   * @param maxPathLength the max_path_length constraint
   */
  public void setMaxPathLength(int maxPathLength);

  /**
   * @return the policy tree, null if there is none
   */
  public PolicyTree getPolicyTree();

  /**
   * Sets the policy tree to null.
   */
  public void clearPolicyTree();

  /**
   * @return the inhibitAnyPolicy counter
   */
  public int getInhibitAnyPolicy();

  /**
   * @param inhibitAnyPolicy the inhibitAnyPolicy counter
   */
  public void setInhibitAnyPolicy(int inhibitAnyPolicy);

  /**
   * @return the requireExplicitPolicy counter
   */
  public int getRequireExplicitPolicy();

  /**
   * @param requireExplicitPolicy the requireExplicitPolicy counter
   */
  public void setRequireExplicitPolicy(int requireExplicitPolicy);

  /**
   * @return the inhibitPolicyMapping counter
   */
  public int getInhibitPolicyMapping();

  /**
   * @param inhibitPolicyMapping the inhibitPolicyMapping counter
   */
  public void setInhibitPolicyMapping(int inhibitPolicyMapping);

  /**
   * @return the permitted subtrees
   */
  public PermittedSubtrees getPermittedSubtrees();

  /**
   * @return the excluded subtrees
   */
  public ExcludedSubtrees getExcludedSubtrees();
}
