package iaik.pki.pathvalidation;

import java.util.Set;

/**
 * The validation settings of a profile.
 */
public interface ValidationProfile {

  /**
   * @return true if the revocation status of the certificates is checked
   */
  public boolean getRevocationChecking();

  /**
   * @return true if name constraints are processed
   */
  public boolean getNameConstraintsProcessing();

  /**
   * @return true if certificate policies are processed
   */
  public boolean getPolicyProcessing();

  /**
   * @return the initial policy set, a set of policy OIDs as Strings, never null
   */
  public Set getInitialPolicySet();

  /**
   * @return the initial any-policy-inhibit indicator
   */
  public boolean getInitialAnyPolicyInhibit();

  /**
   * @return the initial policy-mapping-inhibit indicator
   */
  public boolean getInitialPolicyMappingInhibit();

  /**
   * @return the initial explicit-policy indicator
   */
  public boolean getInitialExplicitPolicy();
}
