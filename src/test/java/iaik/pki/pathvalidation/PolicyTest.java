package iaik.pki.pathvalidation;

import static iaik.pki.pathvalidation.Chains.CA;
import static iaik.pki.pathvalidation.Chains.caKeys_;
import static iaik.pki.pathvalidation.Chains.root_;
import static iaik.pki.pathvalidation.Chains.validate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import iaik.pki.DefaultPKIProfile;
import iaik.pki.test.TestPKI;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.util.HashSet;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.CertPolicyId;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyConstraints;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyMappings;
import org.junit.Test;

/**
 * Certificate policies, policy mappings, policy constraints, inhibit any-policy and the initial
 * policy set.
 */
public class PolicyTest {

  private static final String ANY = "2.5.29.32.0";
  private static final String P1 = "1.2.3.1";
  private static final String P2 = "1.2.3.2";
  private static final String P3 = "1.2.3.3";
  private static final String P4 = "1.2.3.4";

  private static Extension policies(String[] oids) throws Exception {
    PolicyInformation[] infos = new PolicyInformation[oids.length];
    for (int i = 0; i < oids.length; i++) {
      infos[i] = new PolicyInformation(new ASN1ObjectIdentifier(oids[i]));
    }
    return TestPKI.ext(Extension.certificatePolicies, false, new CertificatePolicies(infos));
  }

  private static Extension mappings(String[] issuer, String[] subject) throws Exception {
    CertPolicyId[] i = new CertPolicyId[issuer.length];
    CertPolicyId[] s = new CertPolicyId[issuer.length];
    for (int k = 0; k < issuer.length; k++) {
      i[k] = CertPolicyId.getInstance(new ASN1ObjectIdentifier(issuer[k]));
      s[k] = CertPolicyId.getInstance(new ASN1ObjectIdentifier(subject[k]));
    }
    return TestPKI.ext(Extension.policyMappings, true, new PolicyMappings(i, s));
  }

  private static DefaultPKIProfile profile(String[] initialPolicies, boolean explicit) {
    DefaultPKIProfile profile = new DefaultPKIProfile(null);
    if (initialPolicies != null) {
      profile.setInitialPolicySet(new HashSet(java.util.Arrays.asList(initialPolicies)));
    }
    profile.setInitialExplicitPolicy(explicit);
    return profile;
  }

  /** Validates root -> CA with the extensions -> leaf with the policies. */
  private static ValidationResult validate(DefaultPKIProfile profile, Extension[] caExtensions,
    String[] leafPolicies) throws Exception {
    X509Certificate ca = Chains.ca(CA, caKeys_, caExtensions);
    X509Certificate ee = Chains.ee("CN=EE,O=Test,C=AT", leafPolicies == null ? new Extension[0]
      : new Extension[] {policies(leafPolicies)});
    return Chains.validate(profile, new X509Certificate[] {ee, ca, root_});
  }

  private static void assertInvalid(int index, ValidationResult result) {
    assertEquals("INVALID", result.getStatus());
    assertEquals("EXTENSIONS", result.getFailedReason());
    assertEquals(index, result.getIndex());
  }

  /** P1 of the CA is mapped to P2 of the leaf; the chain is valid for P1, not for P3. */
  @Test
  public void mapsPolicies() throws Exception {
    Extension[] ca = new Extension[] {policies(new String[] {P1}),
      mappings(new String[] {P1}, new String[] {P2})};

    ValidationResult result = validate(profile(new String[] {P1}, true), ca, new String[] {P2});
    assertEquals("VALID", result.getStatus());
    PolicyTree leaf = (PolicyTree) result.getPolicyTree().getNodes(2).get(0);
    assertEquals(P2, leaf.getValidPolicy());
    assertEquals(P1, leaf.getParent().getValidPolicy());

    assertInvalid(0, validate(profile(new String[] {P3}, true), ca, new String[] {P2}));
  }

  /**
   * A CA that requires an explicit policy: a leaf without policy is invalid, one with a policy
   * below the CA's anyPolicy is valid (for the initial policy set {anyPolicy}).
   */
  @Test
  public void requiresExplicitPolicy() throws Exception {
    Extension[] ca = new Extension[] {policies(new String[] {ANY}), TestPKI.ext(
      Extension.policyConstraints, true, new PolicyConstraints(BigInteger.ZERO, null))};

    assertInvalid(0, validate(profile(null, false), ca, null));
    ValidationResult result = validate(profile(null, false), ca, new String[] {P1});
    assertEquals("VALID", result.getStatus());
    assertEquals(P1,
      ((PolicyTree) result.getPolicyTree().getNodes(2).get(0)).getValidPolicy());
  }

  /** anyPolicy of a leaf counts only as long as the CAs do not inhibit it. */
  @Test
  public void inhibitsAnyPolicy() throws Exception {
    Extension any = policies(new String[] {ANY});

    assertEquals("VALID",
      validate(profile(null, true), new Extension[] {any}, new String[] {ANY}).getStatus());
    assertInvalid(0, validate(profile(null, true), new Extension[] {any, TestPKI.ext(
      Extension.inhibitAnyPolicy, true, new ASN1Integer(0))}, new String[] {ANY}));
  }

  /**
   * With policy mapping inhibited, the mapped policies of the CA are removed; when that empties
   * the policy tree, the remaining mappings are skipped.
   */
  @Test
  public void dropsMappedPoliciesWhenMappingIsInhibited() throws Exception {
    DefaultPKIProfile profile = profile(null, false);
    profile.setInitialPolicyMappingInhibit(true);
    // P2 comes before P1 in the handler's HashMap
    Extension[] ca = new Extension[] {policies(new String[] {P2}),
      mappings(new String[] {P2, P1}, new String[] {P3, P4})};

    ValidationResult result = validate(profile, ca, new String[] {P3});
    assertEquals("VALID", result.getStatus());
    assertNull(result.getPolicyTree());
  }
}
