package iaik.pki;

import iaik.asn1.structures.AlgorithmID;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509Certificate;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The default profile. Unless set otherwise: no certificates are added automatically, no
 * authority info access is used, policies and name constraints are processed, revocation is not
 * checked, the initial policy set is {anyPolicy}, CRLs are asked before OCSP and revocation
 * information is used until its next update.
 */
public class DefaultPKIProfile implements PKIProfile {

  /**
   * The OID of anyPolicy.
   */
  private static final String ANY_POLICY = "2.5.29.32.0";

  /**
   * The profile of the trust store.
   */
  protected TrustStoreProfile trustStoreProfile_;

  /**
   * Whether the certificates of a validated chain are stored.
   */
  protected boolean autoAddCertificates_;

  /**
   * Whether issuer certificates are fetched through authority info access.
   */
  protected boolean useAuthorityInfoAccess_;

  /**
   * The maximum age of revocation information for uris without an age of their own.
   */
  protected long maxRevocationAge_;

  /**
   * Whether {@link #maxRevocationAge_} holds for all uris.
   */
  protected boolean globalMaxRevocationAge_;

  /**
   * The maximum ages of revocation information (Long) by uri.
   */
  protected Map maxRevocationAges_ = new HashMap();

  /**
   * The types of revocation service to ask, in order.
   */
  protected String[] preferredServiceOrder_ = {"crl", "ocsp"};

  /**
   * The hash algorithm of the certificate ids in OCSP requests; null for SHA-1.
   */
  protected AlgorithmID ocspRequestHashAlgorithm_;

  /**
   * Whether certificate policies are processed.
   */
  protected boolean policyProcessing_ = true;

  /**
   * Whether name constraints are processed.
   */
  protected boolean nameConstraintsProcessing_ = true;

  /**
   * Whether the revocation status of the certificates is checked.
   */
  protected boolean revocationChecking_;

  /**
   * The initial policy set.
   */
  protected Set initialPolicySet_ = new HashSet(Collections.singleton(ANY_POLICY));

  /**
   * The initial policy-mapping-inhibit indicator.
   */
  protected boolean initialPolicyMappingInhibit_;

  /**
   * The initial explicit-policy indicator.
   */
  protected boolean initialExplicitPolicy_;

  /**
   * The initial any-policy-inhibit indicator.
   */
  protected boolean initialAnyPolicyInhibit_;

  /**
   * Creates a profile with the default settings.
   *
   * @param trustStoreProfile the profile of the trust store
   */
  public DefaultPKIProfile(TrustStoreProfile trustStoreProfile) {
    trustStoreProfile_ = trustStoreProfile;
  }

  public TrustStoreProfile getTrustStoreProfile() {
    return trustStoreProfile_;
  }

  public boolean getAutoAddCertificates() {
    return autoAddCertificates_;
  }

  /**
   * @param autoAddCertificates whether the certificates of a validated chain are stored
   */
  public void setAutoAddCertificates(boolean autoAddCertificates) {
    autoAddCertificates_ = autoAddCertificates;
  }

  public boolean getUseAuthorityInfoAccess() {
    return useAuthorityInfoAccess_;
  }

  /**
   * @param useAuthorityInfoAccess whether issuer certificates are fetched through authority info
   *   access
   */
  public void setUseAuthorityInfoAccess(boolean useAuthorityInfoAccess) {
    useAuthorityInfoAccess_ = useAuthorityInfoAccess;
  }

  /**
   * @param maxRevocationAge the maximum age of revocation information for uris without an age of
   *   their own, see {@link #getMaxRevocationAge(String)}
   */
  public void setMaxRevocationAge(long maxRevocationAge) {
    maxRevocationAge_ = maxRevocationAge;
  }

  /**
   * @param globalMaxRevocationAge whether the maximum age set by {@link #setMaxRevocationAge(long)}
   *   holds for all uris, also those with an age of their own
   */
  public void setGlobalMaxRevocationAge(boolean globalMaxRevocationAge) {
    globalMaxRevocationAge_ = globalMaxRevocationAge;
  }

  /**
   * @param uri the uri of the revocation information
   * @param maxRevocationAge its maximum age, see {@link #getMaxRevocationAge(String)}
   */
  public void setMaxRevocationAge(String uri, long maxRevocationAge) {
    maxRevocationAges_.put(uri, new Long(maxRevocationAge));
  }

  public long getMaxRevocationAge(String uri) {
    Long age = (Long) maxRevocationAges_.get(uri);
    return (globalMaxRevocationAge_ || age == null) ? maxRevocationAge_ : age.longValue();
  }

  public String[] getPreferredServiceOrder(X509Certificate cert) {
    return preferredServiceOrder_;
  }

  /**
   * @param preferredServiceOrder the types of revocation service to ask, in order ("crl",
   *   "ocsp")
   */
  public void setPreferredServiceOrder(String[] preferredServiceOrder) {
    preferredServiceOrder_ = preferredServiceOrder;
  }

  public AlgorithmID getOCSPRequestHashAlgorithm() {
    return ocspRequestHashAlgorithm_;
  }

  /**
   * @param ocspRequestHashAlgorithm the hash algorithm of the certificate ids in OCSP requests
   */
  public void setOCSPRequestHashAlgorithm(AlgorithmID ocspRequestHashAlgorithm) {
    ocspRequestHashAlgorithm_ = ocspRequestHashAlgorithm;
  }

  public boolean getPolicyProcessing() {
    return policyProcessing_;
  }

  /**
   * @param policyProcessing whether certificate policies are processed
   */
  public void setPolicyProcessing(boolean policyProcessing) {
    policyProcessing_ = policyProcessing;
  }

  public boolean getNameConstraintsProcessing() {
    return nameConstraintsProcessing_;
  }

  /**
   * @param nameConstraintsProcessing whether name constraints are processed
   */
  public void setNameConstraintsProcessing(boolean nameConstraintsProcessing) {
    nameConstraintsProcessing_ = nameConstraintsProcessing;
  }

  public boolean getRevocationChecking() {
    return revocationChecking_;
  }

  /**
   * @param revocationChecking whether the revocation status of the certificates is checked
   */
  public void setRevocationChecking(boolean revocationChecking) {
    revocationChecking_ = revocationChecking;
  }

  public Set getInitialPolicySet() {
    return initialPolicySet_;
  }

  /**
   * @param initialPolicySet the initial policy set, policy OIDs as Strings
   */
  public void setInitialPolicySet(Set initialPolicySet) {
    initialPolicySet_ = initialPolicySet;
  }

  public boolean getInitialPolicyMappingInhibit() {
    return initialPolicyMappingInhibit_;
  }

  /**
   * @param initialPolicyMappingInhibit the initial policy-mapping-inhibit indicator
   */
  public void setInitialPolicyMappingInhibit(boolean initialPolicyMappingInhibit) {
    initialPolicyMappingInhibit_ = initialPolicyMappingInhibit;
  }

  public boolean getInitialExplicitPolicy() {
    return initialExplicitPolicy_;
  }

  /**
   * @param initialExplicitPolicy the initial explicit-policy indicator
   */
  public void setInitialExplicitPolicy(boolean initialExplicitPolicy) {
    initialExplicitPolicy_ = initialExplicitPolicy;
  }

  public boolean getInitialAnyPolicyInhibit() {
    return initialAnyPolicyInhibit_;
  }

  /**
   * @param initialAnyPolicyInhibit the initial any-policy-inhibit indicator
   */
  public void setInitialAnyPolicyInhibit(boolean initialAnyPolicyInhibit) {
    initialAnyPolicyInhibit_ = initialAnyPolicyInhibit;
  }
}
