/*
 * Builds certificates with TestPKI and checks the certificate helpers against them. Email
 * addresses are read from the subject's E= attribute and from SubjectAltName rfc822 names.
 * getExtension returns a decoded extension, or null when it is absent. X500Normalizer compares
 * names without regard to case or extra spaces. CRLUtils picks a CRL distribution point by reason
 * code.
 */
package iaik.pki.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import iaik.asn1.structures.DistributionPoint;
import iaik.pki.revocation.CRLUtils;
import iaik.pki.test.TestPKI;
import iaik.utils.RFC2253NameParser;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.SubjectAltName;

import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;

import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.junit.Test;

/**
 * The certificate utilities on certificates made with Bouncy Castle.
 */
public class CertUtilTest {

  @Test
  public void readsEmailAddressesAndExtensions() throws Exception {
    TestPKI.Entity ca = TestPKI.rootCA(TestPKI.unique("Util CA"));
    TestPKI.Entity ee = TestPKI.endEntity(ca, "Util EE", "Alice@Example.org");
    // The subject carries E= and the SubjectAltName carries an rfc822Name, so both address sources
    // are tested on one certificate.
    X509Certificate cert = TestPKI.cert("E=Bob@Example.org,CN=Both,O=Test,C=AT",
      ee.keys_.getPublic(), "CN=Util,O=Test,C=AT", ca.keys_.getPrivate(), new Extension[] {
        TestPKI.ext(Extension.subjectAlternativeName, false, new GeneralNames(
          new GeneralName(GeneralName.rfc822Name, "carol@example.org")))});

    // Addresses come back lower-cased, and sets are compared so that their order is not checked.
    assertEquals(Collections.singleton("alice@example.org"),
      new HashSet(CertUtil.getEmailAddresses(ee.cert_)));
    assertEquals(new HashSet(Arrays.asList(new String[] {"bob@example.org", "carol@example.org"})),
      new HashSet(CertUtil.getEmailAddresses(cert)));
    // The decoded extension object is returned, so it can be cast and queried.
    assertTrue(((BasicConstraints) CertUtil.getExtension(ca.cert_, BasicConstraints.oid)).ca());
    assertNull(CertUtil.getExtension(ca.cert_, SubjectAltName.oid));
  }

  @Test
  public void namesEqualWhenOnlyCaseAndSpacingDiffer() throws Exception {
    X500Normalizer normalizer = X500Normalizer.getDefault();
    // A doubled space and a change of case must not matter, while a different CN value must.
    assertTrue(normalizer.equals(new RFC2253NameParser("CN=Test  CA, O=Example Org,C=AT").parse(),
      new RFC2253NameParser("cn=test ca,o=EXAMPLE ORG,c=at").parse()));
    assertFalse(normalizer.equals(new RFC2253NameParser("CN=Test CA,O=Example,C=AT").parse(),
      new RFC2253NameParser("CN=Test CB,O=Example,C=AT").parse()));
  }

  @Test
  public void findsDistributionPointsByReason() throws Exception {
    KeyPair keys = TestPKI.keyPair("RSA");
    X509Certificate cert = TestPKI.cert("CN=DP,O=Test,C=AT", keys.getPublic(), "CN=DP,O=Test,C=AT",
      keys.getPrivate(), new Extension[] {TestPKI.ext(Extension.cRLDistributionPoints, false,
        new CRLDistPoint(new org.bouncycastle.asn1.x509.DistributionPoint[] {
          point("http://127.0.0.1/key.crl", new ReasonFlags(ReasonFlags.keyCompromise)),
          point("http://127.0.0.1/all.crl", null)}))});

    // keyCompromise is reason 1, which DistributionPoint.getReasonFlags maps to mask 0x02, so the
    // first point is found.
    DistributionPoint keyCompromise = CRLUtils.getCRLDistributionPoint(cert, 1);
    assertTrue(CRLUtils.coversReasonCode(keyCompromise.getReasonFlags(), 1));
    assertFalse(CRLUtils.coversReasonCode(keyCompromise.getReasonFlags(), 3));
    // Reason 3 is not in the first point's mask, so the second point is found; its absent reasons
    // give -1, with every bit set.
    assertTrue(CRLUtils.coversReasonCode(CRLUtils.getCRLDistributionPoint(cert, 3)
      .getReasonFlags(), 0));
    // A zero mask is expected to cover any reason.
    assertTrue(CRLUtils.coversReasonCode(0, 3));
    int count = 0;
    // The update clause advances the enumeration, and the body only counts.
    for (Enumeration e = CRLUtils.getCRLDistributionPoints(cert); e.hasMoreElements(); e.nextElement()) {
      count++;
    }
    assertEquals(2, count);
  }

  private static org.bouncycastle.asn1.x509.DistributionPoint point(String uri,
    ReasonFlags reasons) {
    // The point's full name is a single URI and it has no CRL issuer; null reasons leave the
    // reasons field absent.
    return new org.bouncycastle.asn1.x509.DistributionPoint(new DistributionPointName(
      new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, uri))), reasons,
      null);
  }
}
