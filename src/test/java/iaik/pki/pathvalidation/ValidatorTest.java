/*
 * Builds small chains with TestPKI and the shared keys and certificates of Chains, validates them,
 * and checks the status, failure reason and failing index of each ValidationResult. Chains are
 * always ordered leaf first and root last, so index 0 is the leaf and the highest index the trust
 * anchor. Most tests change one certificate of the chain root, CA and leaf so that exactly one
 * check fails. The revocation test runs a local TestHttp server for the CRLs and stops it in a
 * finally block. The key-parameter tests strip domain parameters from encoded keys to exercise
 * parameter inheritance.
 */
package iaik.pki.pathvalidation;

import static iaik.pki.pathvalidation.Chains.CA;
import static iaik.pki.pathvalidation.Chains.ROOT;
import static iaik.pki.pathvalidation.Chains.TID;
import static iaik.pki.pathvalidation.Chains.ca_;
import static iaik.pki.pathvalidation.Chains.caKeys_;
import static iaik.pki.pathvalidation.Chains.chain;
import static iaik.pki.pathvalidation.Chains.ee;
import static iaik.pki.pathvalidation.Chains.eeKeys_;
import static iaik.pki.pathvalidation.Chains.root_;
import static iaik.pki.pathvalidation.Chains.rootKeys_;
import static iaik.pki.pathvalidation.Chains.validate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import iaik.pki.DefaultPKIProfile;
import iaik.pki.test.TestHttp;
import iaik.pki.test.TestPKI;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.ECKey;
import java.security.spec.DSAParameterSpec;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.junit.Test;


/**
 * Validates chains with the validator: a valid chain, then validity, signatures, basic constraints,
 * key usage and unknown extensions.
 */
public class ValidatorTest {

  /**
   * One day in milliseconds; TestPKI.HOUR is multiplied as a long, so days(n) does not overflow
   * for the small n used here.
   */
  private static final long DAY = 24 * TestPKI.HOUR;

  /**
   * Returns a date n days from now, so a negative n lies in the past, for example days(-1) is 24
   * hours ago.
   */
  private static Date days(int n) {
    return new Date(System.currentTimeMillis() + n * DAY);
  }

  /**
   * Checks one failed validation: status INVALID, the reason string and the position in the chain
   * array of the certificate that failed.
   */
  private static void assertInvalid(String reason, int index, ValidationResult result) {
    assertEquals("INVALID", result.getStatus());
    assertEquals(reason, result.getFailedReason());
    assertEquals(index, result.getIndex());
  }

  @Test
  public void validatesChain() throws Exception {
    X509Certificate ee = ee("CN=EE,O=Test,C=AT", new Extension[0]);

    // The default validator runs in pkix mode and needs the chain from leaf to root.
    ValidationResult result = validate(new X509Certificate[] {ee, ca_, root_});

    assertEquals("VALID", result.getStatus());
    assertNull(result.getFailedReason());
    // The result names the chaining mode it used, here the default one.
    assertEquals("pkix", result.getChainingMode());
    assertEquals(eeKeys_.getPublic(), result.getPublicKey());
    assertEquals(Arrays.asList(new X509Certificate[] {ee, ca_, root_}),
      result.getCertificateChain());
  }

  /**
   * An expired CA makes the chain invalid in "pkix" mode, not in "chain" mode when the CA was
   * valid when it issued the leaf; an expired leaf is reported at index 0.
   */
  @Test
  public void checksValidityInPkixAndChainMode() throws Exception {
    // The CA was valid from ten days ago until yesterday, so it has expired now.
    X509Certificate ca = TestPKI.cert(CA, SubjectPublicKeyInfo.getInstance(
      caKeys_.getPublic().getEncoded()), ROOT, rootKeys_.getPrivate(), days(-10), days(-1),
      new Extension[] {Chains.ca(-1)});
    // The leaf was issued five days ago, inside the CA's validity period, which is what lets the
    // chain mode accept it.
    X509Certificate ee = TestPKI.cert("CN=EE,O=Test,C=AT", SubjectPublicKeyInfo.getInstance(
      eeKeys_.getPublic().getEncoded()), CA, caKeys_.getPrivate(), days(-5), days(100),
      new Extension[0]);
    // The root stays valid from twenty days ago to a hundred days ahead, so only the CA's dates
    // decide the outcome.
    X509Certificate root = TestPKI.cert(ROOT, SubjectPublicKeyInfo.getInstance(
      rootKeys_.getPublic().getEncoded()), ROOT, rootKeys_.getPrivate(), days(-20), days(100),
      new Extension[] {Chains.ca(-1)});
    X509Certificate[] certs = new X509Certificate[] {ee, ca, root};
    DefaultPKIProfile profile = new DefaultPKIProfile(null);

    // In pkix mode every certificate must be valid at the validation date, so the expired CA at
    // index 1 fails.
    ValidationResult pkix = validate(profile, certs);
    assertInvalid("CERTIFICATE EXPIRED", 1, pkix);
    assertEquals("pkix", pkix.getChainingMode());

    // The same chain in chain mode, validated at the current date with the profile and the test
    // transaction id, is valid because the leaf was issued while the CA was valid.
    ValidationResult chainMode = Chains.validator(profile, "chain").validateChain(
      chain(certs), new Date(), null, profile, null, TID);
    assertEquals("VALID", chainMode.getStatus());
    assertEquals("chain", chainMode.getChainingMode());

    // A leaf whose validity ended yesterday, under the current CA, fails at index 0 in pkix mode.
    X509Certificate expired = TestPKI.cert("CN=EE,O=Test,C=AT", SubjectPublicKeyInfo.getInstance(
      eeKeys_.getPublic().getEncoded()), CA, caKeys_.getPrivate(), days(-5), days(-1),
      new Extension[0]);
    assertInvalid("CERTIFICATE EXPIRED", 0, validate(new X509Certificate[] {expired, ca_, root_}));
  }

  @Test
  public void refusesWrongSignature() throws Exception {
    // The leaf names the CA as issuer but is signed with a fresh EC key, so its signature does not
    // verify with the CA's public key.
    X509Certificate ee = TestPKI.cert("CN=EE,O=Test,C=AT", eeKeys_.getPublic(), CA,
      TestPKI.keyPair("EC").getPrivate(), new Extension[0]);

    // The signature failure is reported as a chaining failure at the leaf.
    assertInvalid("CHAINING", 0, validate(new X509Certificate[] {ee, ca_, root_}));
  }

  /**
   * A CA must be a CA by basic constraints, may sign certificates by key usage, and keeps the
   * path length its issuers allow.
   */
  @Test
  public void checksBasicConstraintsAndKeyUsage() throws Exception {
    X509Certificate ee = ee("CN=EE,O=Test,C=AT", new Extension[0]);
    // A critical basic constraints extension that says the subject is not a CA, used as the leaf's
    // issuer.
    X509Certificate noCA = TestPKI.cert(CA, caKeys_.getPublic(), ROOT, rootKeys_.getPrivate(),
      new Extension[] {TestPKI.ext(Extension.basicConstraints, true,
        new org.bouncycastle.asn1.x509.BasicConstraints(false))});
    // The non-CA issuer at index 1 is refused for its extensions.
    assertInvalid("EXTENSIONS", 1, validate(new X509Certificate[] {ee, noCA, root_}));

    // A CA certificate whose critical key usage allows only digital signatures, so it may not sign
    // certificates.
    X509Certificate noCertSign = TestPKI.cert(CA, caKeys_.getPublic(), ROOT,
      rootKeys_.getPrivate(), new Extension[] {Chains.ca(-1), TestPKI.ext(Extension.keyUsage,
        true, new KeyUsage(KeyUsage.digitalSignature))});
    // The missing certificate-signing usage fails the CA at index 1.
    assertInvalid("EXTENSIONS", 1, validate(new X509Certificate[] {ee, noCertSign, root_}));

    // root -> CA (path length 0) -> CA 2 -> leaf
    KeyPair ca2Keys = TestPKI.keyPair("EC");
    // Path length 0 allows no further CA below this one.
    X509Certificate ca = TestPKI.cert(CA, caKeys_.getPublic(), ROOT, rootKeys_.getPrivate(),
      new Extension[] {Chains.ca(0)});
    X509Certificate ca2 = TestPKI.cert("CN=CA 2,O=Test,C=AT", ca2Keys.getPublic(), CA,
      caKeys_.getPrivate(), new Extension[] {Chains.ca(-1)});
    X509Certificate leaf = TestPKI.cert("CN=EE,O=Test,C=AT", eeKeys_.getPublic(),
      "CN=CA 2,O=Test,C=AT", ca2Keys.getPrivate(), new Extension[0]);
    // CA 2 at index 1 is a CA below a CA with path length 0, so it breaks the constraint.
    assertInvalid("EXTENSIONS", 1, validate(new X509Certificate[] {leaf, ca2, ca, root_}));
  }

  /** An unknown extension is accepted if it is not critical, and refused if it is. */
  @Test
  public void refusesUnknownCriticalExtension() throws Exception {
    // An extension OID the validator does not know; only its criticality decides the outcome.
    org.bouncycastle.asn1.ASN1ObjectIdentifier unknown =
      new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1");
    X509Certificate nonCritical = ee("CN=EE,O=Test,C=AT", new Extension[] {
      TestPKI.ext(unknown, false, new DERUTF8String("x"))});
    X509Certificate critical = ee("CN=EE,O=Test,C=AT", new Extension[] {
      TestPKI.ext(unknown, true, new DERUTF8String("x"))});

    assertEquals("VALID", validate(new X509Certificate[] {nonCritical, ca_, root_}).getStatus());
    // The critical copy is refused at the leaf.
    assertInvalid("EXTENSIONS", 0, validate(new X509Certificate[] {critical, ca_, root_}));
  }

  /**
   * Builds a non-critical CRL distribution point extension with a single point whose full name is
   * the given URI, with no reasons and no CRL issuer.
   */
  private static Extension crlDistributionPoint(String uri) throws Exception {
    return TestPKI.ext(Extension.cRLDistributionPoints, false, new CRLDistPoint(
      new DistributionPoint[] {new DistributionPoint(new DistributionPointName(new GeneralNames(
        new GeneralName(GeneralName.uniformResourceIdentifier, uri))), null, null)}));
  }

  /**
   * A leaf on the CRL of its CA is reported revoked, at index 0, with its status; a revoked CA
   * whose leaf it did not sign breaks the chain.
   */
  @Test
  public void checksRevocationWithCrls() throws Exception {
    TestHttp http = new TestHttp();
    // The CA's CRL is fetched from /root.crl, which the root signs with no revoked serials.
    X509Certificate ca = Chains.ca(CA, caKeys_, new Extension[] {
      crlDistributionPoint(http.url("/root.crl"))});
    // The leaf's CRL is fetched from /ca.crl, which the CA signs listing the leaf's serial number.
    X509Certificate ee = ee("CN=EE,O=Test,C=AT", new Extension[] {
      crlDistributionPoint(http.url("/ca.crl"))});
    http.serve("/root.crl", TestPKI.crl(ROOT, rootKeys_.getPrivate(), new BigInteger[0])
      .getEncoded());
    http.serve("/ca.crl", TestPKI.crl(CA, caKeys_.getPrivate(),
      new BigInteger[] {ee.getSerialNumber()}).getEncoded());
    try {
      DefaultPKIProfile profile = new DefaultPKIProfile(null);
      profile.setRevocationChecking(true);

      // Revocation checking is switched on in the profile, so the pkix validator downloads both
      // CRLs.
      ValidationResult result = Chains.validator(profile, "pkix").validateChain(
        chain(new X509Certificate[] {ee, ca, root_}), new Date(), null, profile, null, TID);

      // The revoked leaf fails at index 0 with reason REVOCATION.
      assertInvalid("REVOCATION", 0, result);
      assertEquals("Invalid", result.getRevocationStatus().getStatusCode());
      // One revocation info for each of the two downloaded CRLs, the root's and the CA's.
      assertEquals(2, result.getRevocationInfos().size());

      // A second CA certificate for the same name and keys, listed as revoked on the root's CRL at
      // /root2.crl.
      X509Certificate revokedCA = Chains.ca(CA, caKeys_, new Extension[] {
        crlDistributionPoint(http.url("/root2.crl"))});
      http.serve("/root2.crl", TestPKI.crl(ROOT, rootKeys_.getPrivate(),
        new BigInteger[] {revokedCA.getSerialNumber()}).getEncoded());
      // The forged leaf names the CA as issuer but is signed with its own key, so no CA key
      // verifies it.
      X509Certificate forged = TestPKI.cert("CN=Forged,O=Test,C=AT", eeKeys_.getPublic(), CA,
        eeKeys_.getPrivate(), new Extension[0]);
      // The failure is reported as CHAINING at index 1, the revoked CA, not as REVOCATION.
      assertInvalid("CHAINING", 1, Chains.validator(profile, "pkix").validateChain(
        chain(new X509Certificate[] {forged, revokedCA, root_}), new Date(), null, profile, null,
        TID));
    } finally {
      // Stops the server even when an assertion above fails.
      http.stop();
    }
  }

  /** A CA key without domain parameters takes them from its issuer's key (DSA and EC). */
  @Test
  public void inheritsKeyParameters() throws Exception {
    String[] algorithms = new String[] {"DSA", "EC"};
    for (int i = 0; i < algorithms.length; i++) {
      KeyPair rootKeys = TestPKI.keyPair(algorithms[i]);
      // The CA key pair is generated with the root's own domain parameters, so the CA's key is
      // valid only with the root's parameters.
      KeyPairGenerator g = KeyPairGenerator.getInstance(algorithms[i]);
      // The first pass is DSA, whose parameters are copied as P, Q and G; the second pass is EC,
      // which reuses the root's curve parameters directly.
      if (i == 0) {
        DSAParams p = ((DSAKey) rootKeys.getPublic()).getParams();
        g.initialize(new DSAParameterSpec(p.getP(), p.getQ(), p.getG()));
      } else {
        g.initialize(((ECKey) rootKeys.getPublic()).getParams());
      }
      KeyPair caKeys = g.generateKeyPair();
      // Rebuilds the CA's public key info with an algorithm identifier that has no parameters,
      // keeping only the raw key bits, so the validator has to take the parameters from the
      // issuer's key.
      SubjectPublicKeyInfo caKey = new SubjectPublicKeyInfo(new AlgorithmIdentifier(i == 0
        ? X9ObjectIdentifiers.id_dsa : X9ObjectIdentifiers.id_ecPublicKey),
        SubjectPublicKeyInfo.getInstance(caKeys.getPublic().getEncoded()).getPublicKeyData()
          .getBytes());
      X509Certificate root = TestPKI.cert(ROOT, rootKeys.getPublic(), ROOT, rootKeys.getPrivate(),
        new Extension[] {Chains.ca(-1)});
      // The CA certificate carries the stripped key and is valid from yesterday until tomorrow.
      X509Certificate ca = TestPKI.cert(CA, caKey, ROOT, rootKeys.getPrivate(), days(-1),
        days(1), new Extension[] {Chains.ca(-1)});
      X509Certificate ee = TestPKI.cert("CN=EE,O=Test,C=AT", eeKeys_.getPublic(), CA,
        caKeys.getPrivate(), new Extension[0]);

      // The algorithm name is the assertion message, which shows which pass failed.
      assertEquals(algorithms[i], "VALID",
        validate(new X509Certificate[] {ee, ca, root}).getStatus());
    }
  }

  /** A trust anchor key without domain parameters needs them from the configuration. */
  @Test
  public void refusesAnchorKeyWithoutParameters() throws Exception {
    // The root's EC key without its domain parameters; as the anchor it has no issuer to inherit
    // them from.
    SubjectPublicKeyInfo rootKey = new SubjectPublicKeyInfo(new AlgorithmIdentifier(
      X9ObjectIdentifiers.id_ecPublicKey), SubjectPublicKeyInfo.getInstance(
        rootKeys_.getPublic().getEncoded()).getPublicKeyData().getBytes());
    X509Certificate root = TestPKI.cert(ROOT, rootKey, ROOT, rootKeys_.getPrivate(), days(-1),
      days(1), new Extension[] {Chains.ca(-1)});
    try {
      // Validation must throw; reaching fail() means it returned a result instead.
      validate(new X509Certificate[] {ca_, root});
      fail();
    } catch (ValidationException e) {
      // The exception's unique id identifies the key parameter failure of the key handler.
      assertEquals("iaik.pki.pathvalidation.KeyHandler:1", e.getUniqueId());
    }
  }
}
