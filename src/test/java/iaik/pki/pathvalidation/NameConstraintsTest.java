/*
 * Validates chains from the fixed root through one or two CAs carrying name constraints down to a
 * leaf, and checks the resulting status. Small helpers build GeneralNames, a critical name
 * constraints extension and a non-critical subject alternative name. Two check methods build and
 * validate a one-CA or two-CA chain on each call. The tests cover DNS names, mail addresses, IP
 * ranges, URIs and directory names. They also cover how constraints of two CAs combine, a
 * self-issued intermediate, and switching name constraints processing off.
 */
package iaik.pki.pathvalidation;

import static iaik.pki.pathvalidation.Chains.CA;
import static iaik.pki.pathvalidation.Chains.caKeys_;
import static iaik.pki.pathvalidation.Chains.eeKeys_;
import static iaik.pki.pathvalidation.Chains.root_;
import static iaik.pki.pathvalidation.Chains.validate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.pki.DefaultPKIProfile;
import iaik.pki.test.TestPKI;
import iaik.x509.X509Certificate;

import java.security.KeyPair;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.junit.Test;

/**
 * Name constraints of the CAs against the subject DN and the subject alternative names of the
 * certificates below them.
 */
public class NameConstraintsTest {

  /**
   * CA 2 lies under O=Test,OU=Unit. That places it inside the DN subtrees permitted in
   * intersectsPermittedDirectoryNames, where it validates as VALID.
   */
  private static final String CA2 = "C=AT,O=Test,OU=Unit,CN=CA 2";
  private static final KeyPair ca2Keys_;

  static {
    try {
      // Built once for all two-CA chains; a failure is rethrown unchecked because a static
      // initializer may not throw checked exceptions.
      ca2Keys_ = TestPKI.keyPair("EC");
    } catch (Exception e) {
      throw new IllegalStateException(e.toString());
    }
  }

  private static GeneralName dns(String name) {
    return new GeneralName(GeneralName.dNSName, name);
  }

  private static GeneralName mail(String name) {
    return new GeneralName(GeneralName.rfc822Name, name);
  }

  private static GeneralName ip(String name) {
    return new GeneralName(GeneralName.iPAddress, name);
  }

  private static GeneralName uri(String name) {
    return new GeneralName(GeneralName.uniformResourceIdentifier, name);
  }

  private static GeneralName dn(String name) {
    return new GeneralName(GeneralName.directoryName, name);
  }

  /**
   * A null array leaves that part out, since subtrees returns null for it; an extension with only
   * excluded names has no permitted part.
   */
  private static Extension constraints(GeneralName[] permitted, GeneralName[] excluded)
    throws Exception {
    return TestPKI.ext(Extension.nameConstraints, true, new NameConstraints(
      subtrees(permitted), subtrees(excluded)));
  }

  /**
   * Each subtree is built from its name alone.
   */
  private static GeneralSubtree[] subtrees(GeneralName[] names) {
    if (names == null) {
      return null;
    }
    GeneralSubtree[] subtrees = new GeneralSubtree[names.length];
    for (int i = 0; i < names.length; i++) {
      subtrees[i] = new GeneralSubtree(names[i]);
    }
    return subtrees;
  }

  private static Extension altNames(GeneralName[] names) throws Exception {
    return TestPKI.ext(Extension.subjectAlternativeName, false, new GeneralNames(names));
  }

  /** The status of root -> CA with the name constraints -> leaf with subject and alt. name. */
  private static String check(Extension constraints, String subject, GeneralName altName)
    throws Exception {
    // The CA is issued again by the root on every call, with basic constraints, keyCertSign and
    // the given constraints.
    X509Certificate ca = Chains.ca(CA, caKeys_, new Extension[] {constraints});
    // A null altName leaves out the subject alternative name extension, so only the subject DN is
    // checked.
    X509Certificate ee = Chains.ee(subject, altName == null ? new Extension[0]
      : new Extension[] {altNames(new GeneralName[] {altName})});
    return validate(new X509Certificate[] {ee, ca, root_}).getStatus();
  }

  /** The status of root -> CA -> CA 2 -> leaf, each CA with its name constraints. */
  private static String check(Extension constraints, Extension constraints2, String subject,
    GeneralName altName) throws Exception {
    X509Certificate ca = Chains.ca(CA, caKeys_, new Extension[] {constraints});
    // CA 2 is issued by CA with the CA's key and gets its own constraints, so the leaf is subject
    // to both sets.
    X509Certificate ca2 = TestPKI.cert(CA2, ca2Keys_.getPublic(), CA, caKeys_.getPrivate(),
      new Extension[] {Chains.ca(-1), constraints2});
    // Unlike the one-CA check, the leaf here always gets a subject alternative name, so altName
    // must not be null.
    X509Certificate ee = TestPKI.cert(subject, eeKeys_.getPublic(), CA2, ca2Keys_.getPrivate(),
      new Extension[] {altNames(new GeneralName[] {altName})});
    return validate(new X509Certificate[] {ee, ca2, ca, root_}).getStatus();
  }

  @Test
  public void checksDnsNames() throws Exception {
    Extension nc = constraints(new GeneralName[] {dns("a.com")},
      new GeneralName[] {dns("bad.a.com")});
    assertEquals("VALID", check(nc, "C=AT,O=Test,CN=EE", dns("www.a.com")));
    assertEquals("INVALID", check(nc, "C=AT,O=Test,CN=EE", dns("x.bad.a.com")));
    assertEquals("INVALID", check(nc, "C=AT,O=Test,CN=EE", dns("www.b.com")));
  }

  @Test
  public void checksMailAddresses() throws Exception {
    Extension nc = constraints(new GeneralName[] {mail("a.com")},
      new GeneralName[] {mail("boss@a.com")});
    assertEquals("VALID", check(nc, "C=AT,O=Test,CN=EE", mail("x@a.com")));
    assertEquals("INVALID", check(nc, "C=AT,O=Test,CN=EE", mail("boss@a.com")));
    assertEquals("INVALID", check(nc, "C=AT,O=Test,CN=EE", mail("x@b.com")));
    // without SubjectAltName, the e-mail addresses of the subject DN are checked
    assertEquals("VALID", check(nc, "C=AT,O=Test,CN=EE,E=x@a.com", null));
    X509Certificate ca = Chains.ca(CA, caKeys_, new Extension[] {nc});
    ValidationResult result = validate(new X509Certificate[] {
      Chains.ee("C=AT,O=Test,CN=EE,E=x@b.com", new Extension[0]), ca, root_});
    assertEquals("EXTENSIONS", result.getFailedReason());
    assertEquals(0, result.getIndex());
  }

  /** A mailbox constraint holds that mailbox alone, not others ending with it. */
  @Test
  public void matchesWholeMailboxes() throws Exception {
    // Only a permitted mailbox, with no excluded part.
    Extension nc = constraints(new GeneralName[] {mail("boss@a.com")}, null);
    assertEquals("VALID", check(nc, "C=AT,O=Test,CN=EE", mail("boss@a.com")));
    assertEquals("INVALID", check(nc, "C=AT,O=Test,CN=EE", mail("bigboss@a.com")));
  }

  @Test
  public void checksIPAddresses() throws Exception {
    Extension nc = constraints(new GeneralName[] {ip("10.0.0.0/8")},
      new GeneralName[] {ip("10.9.0.0/16")});
    assertEquals("VALID", check(nc, "C=AT,O=Test,CN=EE", ip("10.1.2.3")));
    assertEquals("INVALID", check(nc, "C=AT,O=Test,CN=EE", ip("10.9.1.1")));
    assertEquals("INVALID", check(nc, "C=AT,O=Test,CN=EE", ip("192.168.1.1")));
  }

  /** IP constraints whose mask is a prefix length (CIDR form) match, and compare by mask. */
  @Test
  public void checksIPAddressesInCidrForm() {
    // The constraint check is called directly on a PermittedSubtrees, with the mask given as a
    // prefix length.
    NameConstraintSet permitted = new PermittedSubtrees();
    assertTrue(permitted.checkIPAddressConstraint("10.1.2.3", "10.0.0.0/8"));
    assertFalse(permitted.checkIPAddressConstraint("11.1.2.3", "10.0.0.0/8"));
    assertTrue(new IPv4Address("10.0.0.0/8").hasSameSubnetmask(new IPv4Address("10.0.0.0/255.0.0.0")));
    assertFalse(new IPv4Address("10.0.0.0/8").hasSameSubnetmask(new IPv4Address("10.1.0.0/16")));
  }

  /** Directory names: the subject DN and directory names among the alternative names. */
  @Test
  public void checksDirectoryNames() throws Exception {
    // Permitted C=AT,O=Test with C=AT,O=Test,OU=Bad excluded beneath it.
    Extension nc = constraints(new GeneralName[] {dn("C=AT,O=Test")},
      new GeneralName[] {dn("C=AT,O=Test,OU=Bad")});
    assertEquals("VALID", check(nc, "C=AT,O=Test,CN=EE", null));
    assertEquals("INVALID", check(nc, "C=AT,O=Test,OU=Bad,CN=EE", null));
    assertEquals("INVALID", check(nc, "C=AT,O=Other,CN=EE", null));
    // The subject DN is inside the permitted subtree but the alternative directory name is not, so
    // both kinds of name must be checked.
    assertEquals("INVALID", check(nc, "C=AT,O=Test,CN=EE", dn("C=AT,O=Other,CN=EE")));
  }

  /** A CA below another permits no more names than the one above it does. */
  @Test
  public void narrowsPermittedNamesAcrossCertificates() throws Exception {
    // The upper CA permits only a.com, and CA 2 adds b.com. A leaf name under b.com is expected
    // INVALID because the upper CA never permitted it.
    Extension nc = constraints(new GeneralName[] {dns("a.com")}, null);
    Extension nc2 = constraints(new GeneralName[] {dns("a.com"), dns("b.com")}, null);
    assertEquals("VALID", check(nc, nc2, "C=AT,O=Test,OU=Unit,CN=EE", dns("www.a.com")));
    assertEquals("INVALID", check(nc, nc2, "C=AT,O=Test,OU=Unit,CN=EE", dns("www.b.com")));
  }

  /** Permitted DN subtrees of two CAs: equal ones, and a narrower one below a wider one. */
  @Test
  public void intersectsPermittedDirectoryNames() throws Exception {
    Extension test = constraints(new GeneralName[] {dn("C=AT,O=Test")}, null);
    Extension unit = constraints(new GeneralName[] {dn("C=AT,O=Test,OU=Unit")}, null);
    String ee = "C=AT,O=Test,OU=Unit,CN=EE";
    // Equal subtrees on both CAs pass. OU=Unit above the wider O=Test still passes a leaf under
    // OU=Unit, and the same order rejects OU=Other.
    assertEquals("VALID", check(test, test, ee, dns("www.a.com")));
    assertEquals("VALID", check(unit, test, ee, dns("www.a.com")));
    assertEquals("INVALID", check(unit, test, "C=AT,O=Test,OU=Other,CN=EE", dns("www.a.com")));
  }

  /** The alternative names of a self-issued intermediate are not checked. */
  @Test
  public void skipsSelfIssuedIntermediate() throws Exception {
    // The rollover certificate names CA as both subject and issuer, with a new key signed by the
    // old CA key. Its alternative name lies outside the permitted a.com, and the leaf is signed
    // with the new key.
    KeyPair newKeys = TestPKI.keyPair("EC");
    X509Certificate ca = Chains.ca(CA, caKeys_, new Extension[] {
      constraints(new GeneralName[] {dns("a.com")}, null)});
    X509Certificate rollover = TestPKI.cert(CA, newKeys.getPublic(), CA, caKeys_.getPrivate(),
      new Extension[] {Chains.ca(-1), altNames(new GeneralName[] {dns("ca.example.org")})});
    X509Certificate ee = TestPKI.cert("C=AT,O=Test,CN=EE", eeKeys_.getPublic(), CA,
      newKeys.getPrivate(), new Extension[] {altNames(new GeneralName[] {dns("www.a.com")})});

    // VALID is expected although the rollover certificate's name falls outside a.com, because it
    // is self-issued.
    assertEquals("VALID",
      validate(new X509Certificate[] {ee, rollover, ca, root_}).getStatus());
  }

  /** Without name constraints processing, a leaf may carry name constraints. */
  @Test
  public void ignoresConstraintsWhenProcessingIsOff() throws Exception {
    // Here name constraints processing is off, and the leaf carries a name constraints extension
    // of its own while still expected VALID.
    DefaultPKIProfile profile = new DefaultPKIProfile(null);
    profile.setNameConstraintsProcessing(false);
    X509Certificate ee = Chains.ee("C=AT,O=Test,CN=EE", new Extension[] {
      constraints(new GeneralName[] {dns("a.com")}, null)});

    assertEquals("VALID",
      validate(profile, new X509Certificate[] {ee, Chains.ca_, root_}).getStatus());
  }

  /** Excluded IP ranges of two CAs add up. */
  @Test
  public void joinsExcludedAddressesAcrossCertificates() throws Exception {
    Extension nc = constraints(null, new GeneralName[] {ip("10.0.0.0/8")});
    Extension nc2 = constraints(null, new GeneralName[] {ip("192.168.0.0/16")});
    String ee = "C=AT,O=Test,OU=Unit,CN=EE";
    assertEquals("VALID", check(nc, nc2, ee, ip("172.16.1.1")));
    assertEquals("INVALID", check(nc, nc2, ee, ip("10.1.1.1")));
    assertEquals("INVALID", check(nc, nc2, ee, ip("192.168.1.1")));
  }

  /** Excluded names of a CA stay excluded when the CA below it excludes names as well. */
  @Test
  public void keepsExcludedNamesAcrossCertificates() throws Exception {
    String ee = "C=AT,O=Test,OU=Unit,CN=EE";
    Extension dnsNames = constraints(null, new GeneralName[] {dns("a.com"), dns("b.com")});
    // Only the upper CA excludes b.com, so the result shows its exclusion still holds.
    assertEquals("INVALID", check(dnsNames, constraints(null, new GeneralName[] {dns("a.com")}),
      ee, dns("www.b.com")));
    assertEquals("INVALID", check(constraints(null, new GeneralName[] {dns(".a.com")}),
      constraints(null, new GeneralName[] {dns("x.a.com")}), ee, dns("www.a.com")));
    Extension uris = constraints(null, new GeneralName[] {uri("a.com"), uri("b.com")});
    assertEquals("INVALID", check(uris, constraints(null, new GeneralName[] {uri("a.com")}),
      ee, uri("http://b.com/")));
    assertEquals("INVALID", check(constraints(null, new GeneralName[] {uri(".a.com")}),
      constraints(null, new GeneralName[] {uri(".x.a.com")}), ee, uri("http://www.a.com/")));
    assertEquals("INVALID", check(constraints(null, new GeneralName[] {dn("C=AT,O=Test,OU=Bad")}),
      constraints(null, new GeneralName[] {dn("C=AT,O=Test")}), ee, dns("www.a.com")));
    assertEquals("INVALID", check(constraints(null, new GeneralName[] {ip("10.0.0.0/8")}),
      constraints(null, new GeneralName[] {ip("10.0.0.0/16")}), ee, ip("10.5.1.1")));
  }
}
