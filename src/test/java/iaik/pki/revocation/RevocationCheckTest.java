/*
 * Exercises the certificate status checker that RevocationFactory and
 * CertificateStatusCheckerFactory configure, and in two tests the full PKI module of PKIFactory.
 * Before each test a fresh TestHttp server, a default profile, a checker without certificate
 * stores and a new root CA with a unique name are set up; after each test the server is stopped.
 * Each test serves CRLs or OCSP responses under paths that the end entity certificates point to,
 * runs a check and asserts the status code, the revocation or unknown reason and how often each
 * path was requested. Both factories are singletons, so reconfiguring the checker inside a test
 * replaces the configuration for the checks that follow.
 */
package iaik.pki.revocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.DefaultPKIProfile;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.PKIFactory;
import iaik.pki.PKIResult;
import iaik.pki.pathvalidation.RevocationTrustProfileImpl;
import iaik.pki.pathvalidation.TrustResultImpl;
import iaik.pki.store.DefaultDataBaseParameters;
import iaik.pki.store.certinfo.CertInfoStoreFactory;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.store.revocation.archive.Archive;
import iaik.pki.store.revocation.archive.ArchiveFactory;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.test.TestDatabases;
import iaik.pki.test.TestHttp;
import iaik.pki.test.TestLdap;
import iaik.pki.test.TestPKI;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.ocsp.OCSPResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Revocation checking through the factories as PKIFactory joins them: CRLs from distribution
 * points, alternative distribution points, precomputed CRLs and OCSP responses, OCSP responders,
 * the cache and the database archive.
 */
public class RevocationCheckTest {

  /**
   * Gives each test a temporary folder that is deleted afterwards, used for the CRL read from a
   * file URI.
   */
  @Rule
  public TemporaryFolder tmp_ = new TemporaryFolder();

  private TestHttp http_;
  private DefaultPKIProfile profile_;
  private CertificateStatusChecker checker_;
  private TestPKI.Entity ca_;
  /** A revocation date with whole seconds, as CRLs and OCSP responses encode it. */
  private Date revokedAt_ = new Date((System.currentTimeMillis() / 1000L - 120L) * 1000L);

  @Before
  public void setUp() throws Exception {
    // A new server per test, so the hit counts start at zero in every test.
    http_ = new TestHttp();
    profile_ = new DefaultPKIProfile(null);
    // The default checker has no alternative distribution points and no archive.
    checker_ = checker(new DefaultPKIConfiguration(new CertStoreParameters[0]), null);
    // A unique name keeps this CA apart from the CAs of other tests and earlier runs.
    ca_ = TestPKI.rootCA(TestPKI.unique("Revocation CA"));
  }

  @After
  public void tearDown() {
    http_.stop();
  }

  /** Configures the revocation factory and the status checker factory as PKIFactory does. */
  private static CertificateStatusChecker checker(RevocationConfiguration config, Archive archive)
    throws Exception {
    // The revocation factory is configured first because the status checker factory is handed the
    // revocation source store it holds.
    RevocationFactory.getInstance(null).configure(config, archive, 10000, null);
    CertificateStatusCheckerFactory.getInstance().configure(config,
      RevocationFactory.getInstance(null).getRevocationSourceStore());
    // Returns the checker the factory built from that configuration; callers store it in checker_
    // so that later checks use it.
    return CertificateStatusCheckerFactory.getInstance().getCertificateStatusChecker();
  }

  private RevocationStatus check(TestPKI.Entity ee, SupplementalRevocationSources suppl)
    throws Exception {
    // The trust profile is built from the test CA's certificate info and public key, so the
    // checker trusts CRLs and responses that the CA issued.
    RevocationTrustProfile trust = new RevocationTrustProfileImpl(
      CertInfoStoreFactory.getInstance(new CertStore[0]).createCertInfo(ca_.cert_, null),
      ca_.cert_.getPublicKey(), null);
    return check(ee, trust, suppl);
  }

  private RevocationStatus check(TestPKI.Entity ee, RevocationTrustProfile trust,
    SupplementalRevocationSources suppl) throws Exception {
    // Checks ee against the test CA as issuer, with the CA's key, at the current date in pkix mode
    // and with the shared profile, so profile changes made in a test take effect here.
    return checker_.getCertificateStatus(ee.cert_, ca_.cert_, ca_.cert_.getPublicKey(),
      new Date(), "pkix", suppl, trust, profile_, null);
  }

  /**
   * Validates ee with a PKI module of PKIFactory whose memory trust store holds the CA, with
   * revocation checking on in the given service order.
   */
  private PKIResult validate(TestPKI.Entity ee, String[] serviceOrder) throws Exception {
    // Reconfigures the PKIFactory singleton with one memory certificate store before each module
    // validation.
    PKIFactory.getInstance().configure(new DefaultPKIConfiguration(new CertStoreParameters[] {
      new GenericCertStoreParameters("cs-revocation", false, "memory")}), null);
    // A memory trust store with a unique name, so certificates from earlier calls are not in it.
    DefaultTrustStoreProfile trust = new DefaultTrustStoreProfile(TestPKI.unique("ts"), "memory",
      null);
    // Adding the CA makes it the trust anchor of the module's chain.
    TrustStoreFactory.getInstance(trust, null).addCertificate(ca_.cert_, null);
    DefaultPKIProfile profile = new DefaultPKIProfile(trust);
    profile.setRevocationChecking(true);
    profile.setPreferredServiceOrder(serviceOrder);
    // Builds the module from the profile and validates the end entity certificate alone.
    return PKIFactory.getInstance().getPKIModule(profile).validateCertificate(null, ee.cert_,
      null, null, null);
  }

  /**
   * Builds a CRL signed by the test CA that lists revoked, or nothing when it is null, with
   * revokedAt_ as the revocation date and the given reason code.
   */
  private X509CRL crl(TestPKI.Entity revoked, int reason) throws Exception {
    return TestPKI.crl(ca_, revoked == null ? new X509Certificate[0]
      : new X509Certificate[] {revoked.cert_}, revokedAt_, reason);
  }

  /**
   * Callers pass only revoked or unknown statuses, since any other status type fails the cast to
   * RevocationStatusUnknown.
   */
  private static String reason(RevocationStatus status) {
    return status instanceof RevocationStatusRevoked
      ? ((RevocationStatusRevoked) status).getRevocationReason()
      : ((RevocationStatusUnknown) status).getUnknownReason();
  }

  /** The CRL of the certificate's distribution point, over http and from a file. */
  @Test
  public void crlFromTheDistributionPoint() throws Exception {
    // Good and revoked share the same distribution point, so one CRL answers both.
    TestPKI.Entity good = TestPKI.endEntity(ca_, "Good", http_.url("/ca.crl"), null);
    TestPKI.Entity revoked = TestPKI.endEntity(ca_, "Revoked", http_.url("/ca.crl"), null);
    http_.serve("/ca.crl", crl(revoked, CRLReason.keyCompromise).getEncoded());
    File file = tmp_.newFile("ca.crl");
    // This leaf's distribution point is a file URI; the CRL is written to the file before the
    // check reads it.
    TestPKI.Entity fromFile = TestPKI.endEntity(ca_, "File", file.toURI().toString(), null);
    FileOutputStream out = new FileOutputStream(file);
    out.write(crl(fromFile, CRLReason.superseded).getEncoded());
    out.close();
    // Nothing is served at /missing.crl, so the download fails.
    TestPKI.Entity missing = TestPKI.endEntity(ca_, "Missing", http_.url("/missing.crl"), null);

    assertEquals("Valid", check(good, null).getStatusCode());
    RevocationStatusRevoked status = (RevocationStatusRevoked) check(revoked, null);
    assertEquals("Invalid", status.getStatusCode());
    assertEquals("keyCompromise", status.getRevocationReason());
    // The date compares equal only because revokedAt_ holds whole seconds.
    assertEquals(revokedAt_, status.getRevocationDate());
    assertEquals("superseded", reason(check(fromFile, null)));
    RevocationStatus unknown = check(missing, null);
    assertEquals("Unknown", unknown.getStatusCode());
    // A CRL that cannot be fetched gives an unknown status with reason ServiceUnavailable.
    assertEquals("ServiceUnavailable", reason(unknown));
  }

  /** The CRL of an ldap distribution point, read from the CA's entry. */
  @Test
  public void crlFromAnLdapDistributionPoint() throws Exception {
    TestLdap ldap = new TestLdap();
    try {
      // The distribution point is an ldap URL to the CA's entry and its binary CRL attribute, with
      // the space in the DN escaped as %20.
      TestPKI.Entity ee = TestPKI.endEntity(ca_, "LDAP",
        ldap.url("cn=Revocation%20CA,o=Test,c=AT", "certificateRevocationList;binary"), null);
      // The CRL is stored in the directory after the certificate is issued and before the check
      // reads it.
      ldap.add("cn=Revocation CA,o=Test,c=AT", "certificateRevocationList;binary",
        crl(ee, CRLReason.keyCompromise).getEncoded());

      assertEquals("keyCompromise", reason(check(ee, null)));
    } finally {
      // Stops the directory server even when the assertion fails.
      ldap.stop();
    }
  }

  /** A configuration whose alternative distribution points are the given ones. */
  private static RevocationConfiguration distributionPoints(final Set points) {
    // Every certificate, issuer and date gets the same fixed set of points.
    return new RevocationConfiguration() {
      public Set getAlternativeDistributionPoints(X509Certificate cert, X509Certificate issuer,
        Date date) {
        return points;
      }

      // Nothing is archived through this configuration.
      public boolean archiveRevocationInfo(String type, String uri) {
        return false;
      }
    };
  }

  /** Distribution points of the configuration replace the certificate's own. */
  @Test
  public void alternativeDistributionPoints() throws Exception {
    // The certificate's own point, /missing.crl, is never served.
    TestPKI.Entity ee = TestPKI.endEntity(ca_, "Alternative", http_.url("/missing.crl"), null);
    http_.serve("/alternative.crl", crl(ee, CRLReason.cessationOfOperation).getEncoded());
    // The first constructor argument is the one the default distribution points in this document
    // pass as -1.
    Set points = Collections.singleton(
      new DefaultCRLDistributionPoint(-1, http_.url("/alternative.crl"), null));
    checker_ = checker(distributionPoints(points), null);

    assertEquals("cessationOfOperation", reason(check(ee, null)));
    // No request to the certificate's own point shows that the configured points replaced it.
    assertEquals(0, http_.hits("/missing.crl"));
  }

  /**
   * Distribution points split by reasons: when the CRL of one of them is not trusted, its reasons
   * are not checked, so the status is unknown.
   */
  @Test
  public void untrustedCrlOfOneReasonPointIsUnknown() throws Exception {
    // The certificate has no distribution point and no responder, so only the configured points
    // are used.
    TestPKI.Entity ee = TestPKI.endEntity(ca_, "Reasons", null, null);
    // An empty CRL of the test CA, which the checker trusts.
    http_.serve("/some.crl", crl(null, 0).getEncoded());
    // An empty CRL signed by another root, which the trust profile does not trust.
    http_.serve("/other.crl", TestPKI.crl(TestPKI.rootCA(TestPKI.unique("Other CA")),
      new X509Certificate[0], revokedAt_, 0).getEncoded());
    // The two points carry different first arguments, so each covers only part of the reasons.
    Set points = new HashSet(Arrays.asList(new DefaultCRLDistributionPoint[] {
      new DefaultCRLDistributionPoint(0xFF, http_.url("/some.crl"), null),
      new DefaultCRLDistributionPoint(0x100, http_.url("/other.crl"), null)}));
    checker_ = checker(distributionPoints(points), null);

    // The reasons of the untrusted point stay unchecked, so the result is Unknown rather than
    // Valid, although neither CRL lists the certificate.
    assertEquals("Unknown", check(ee, null).getStatusCode());
  }

  /** Precomputed CRLs and OCSP responses, with and without "only these". */
  @Test
  public void precomputedCrlsAndOcspResponses() throws Exception {
    TestPKI.Entity ee = TestPKI.endEntity(ca_, "Precomputed", http_.url("/ca.crl"), null);
    http_.serve("/ca.crl", crl(null, 0).getEncoded());
    // A precomputed CRL that revokes ee, while the downloadable CRL lists nothing.
    X509CRL[] precomputed = {crl(ee, CRLReason.affiliationChanged)};
    X509CRL[] ofOtherCA = {TestPKI.crl(TestPKI.rootCA(TestPKI.unique("Other CA")),
      new X509Certificate[0], revokedAt_, 0)};
    RevocationFactory factory = RevocationFactory.getInstance(null);

    // With the third argument true, only the supplied sources are used, and the precomputed CRL
    // answers.
    assertEquals("affiliationChanged", reason(check(ee,
      factory.createSupplementalRevocationSources(precomputed, null, true, null))));
    // A CRL of another CA is the only source here and does not cover ee, so the status is unknown.
    assertEquals("Unknown", check(ee,
      factory.createSupplementalRevocationSources(ofOtherCA, null, true, null)).getStatusCode());
    // Neither of the two checks downloaded the certificate's CRL.
    assertEquals(0, http_.hits("/ca.crl"));
    // With the third argument false, the checker falls back to the distribution point, whose empty
    // CRL gives Valid.
    assertEquals("Valid", check(ee,
      factory.createSupplementalRevocationSources(ofOtherCA, null, false, null)).getStatusCode());
    // That fallback made the single download.
    assertEquals(1, http_.hits("/ca.crl"));

    TestPKI.Entity ocspChecked = TestPKI.endEntity(ca_, "Precomputed OCSP", null,
      http_.url("/ocsp"));
    // A precomputed OCSP response signed by the CA, saying the certificate was revoked.
    OCSPResponse response = new OCSPResponse(new ByteArrayInputStream(TestPKI.ocspResponse(ca_,
      new CertificateID[] {TestPKI.certificateID(ocspChecked.cert_, ca_)},
      new CertificateStatus[] {new RevokedStatus(revokedAt_, CRLReason.superseded)})));
    assertEquals("superseded", reason(check(ocspChecked, factory
      .createSupplementalRevocationSources(null, new OCSPResponse[] {response}, true, null))));
    // The precomputed response answered, so the certificate's responder was never asked.
    assertEquals(0, http_.hits("/ocsp"));
  }

  /** A precomputed CRL older than the profile's maximum age gives way to a download. */
  @Test
  public void precomputedCrlOlderThanTheMaximumAge() throws Exception {
    TestPKI.Entity ee = TestPKI.endEntity(ca_, "Aged", http_.url("/ca.crl"), null);
    http_.serve("/ca.crl", crl(ee, CRLReason.superseded).getEncoded());
    // A maximum age of 60000 milliseconds for the CRL from this URL.
    profile_.setMaxRevocationAge(http_.url("/ca.crl"), 60000L);

    // The precomputed CRL is empty while the downloaded one revokes ee, so the reason superseded
    // shows that the download was used.
    assertEquals("superseded", reason(check(ee, RevocationFactory.getInstance(null)
      .createSupplementalRevocationSources(new X509CRL[] {crl(null, 0)}, null, false, null))));
  }

  /**
   * The responder of the certificate's AuthorityInfoAccess is asked with the profile's
   * hash algorithm; it signs with a responder certificate of the CA.
   */
  @Test
  public void ocspResponder() throws Exception {
    // The three certificates name the same responder and no distribution point.
    TestPKI.Entity good = TestPKI.endEntity(ca_, "OCSP Good", null, http_.url("/ocsp"));
    TestPKI.Entity revoked = TestPKI.endEntity(ca_, "OCSP Revoked", null, http_.url("/ocsp"));
    TestPKI.Entity unknown = TestPKI.endEntity(ca_, "OCSP Unknown", null, http_.url("/ocsp"));
    // Maps serial numbers to the status the responder returns; good is not in the map and is
    // answered as valid.
    Map statuses = new HashMap();
    statuses.put(revoked.cert_.getSerialNumber(),
      new RevokedStatus(revokedAt_, CRLReason.cACompromise));
    statuses.put(unknown.cert_.getSerialNumber(), new UnknownStatus());
    // The responder signs with a responder certificate that the test CA issues.
    http_.serveOCSP("/ocsp", TestPKI.ocspResponder(ca_, TestPKI.unique("Responder")), statuses);
    profile_.setPreferredServiceOrder(new String[] {"ocsp"});
    // OCSP is the only service, and its requests must use SHA-256 for the certificate ids.
    profile_.setOCSPRequestHashAlgorithm(AlgorithmID.getAlgorithmID("SHA-256"));

    assertEquals("Valid", check(good, null).getStatusCode());
    RevocationStatusRevoked status = (RevocationStatusRevoked) check(revoked, null);
    assertEquals("cACompromise", status.getRevocationReason());
    assertEquals(revokedAt_, status.getRevocationDate());
    RevocationStatus notKnown = check(unknown, null);
    assertEquals("Unknown", notKnown.getStatusCode());
    // The responder's unknown status becomes reason Unspecified.
    assertEquals("Unspecified", reason(notKnown));
    // One request for each of the three checks, each carrying the hash algorithm set above.
    assertEquals(Collections.nCopies(3, "2.16.840.1.101.3.4.2.1"), http_.ocspHashes());
  }

  /** The profile's service order decides whether the CRL or the responder answers. */
  @Test
  public void serviceOrderDecidesBetweenCrlAndOcsp() throws Exception {
    // The certificate has both a CRL distribution point and a responder.
    TestPKI.Entity ee = TestPKI.endEntity(ca_, "Both", http_.url("/ca.crl"), http_.url("/ocsp"));
    // The CRL lists nothing, while the responder reports the certificate as revoked.
    http_.serve("/ca.crl", crl(null, 0).getEncoded());
    http_.serveOCSP("/ocsp", ca_, Collections.singletonMap(ee.cert_.getSerialNumber(),
      new RevokedStatus(revokedAt_, CRLReason.keyCompromise)));

    // With the CRL first, its empty list decides the status.
    profile_.setPreferredServiceOrder(new String[] {"crl", "ocsp"});
    assertEquals("Valid", check(ee, null).getStatusCode());
    // With OCSP first, the responder's revoked answer decides it.
    profile_.setPreferredServiceOrder(new String[] {"ocsp", "crl"});
    assertEquals("Invalid", check(ee, null).getStatusCode());
  }

  /** A second check is served from the cache; a maximum age forces a new download. */
  @Test
  public void crlCacheAndMaximumAge() throws Exception {
    TestPKI.Entity ee = TestPKI.endEntity(ca_, "Cached", http_.url("/ca.crl"), null);
    http_.serve("/ca.crl", crl(null, 0).getEncoded());

    // The first check downloads the CRL; the second takes it from the cache.
    assertEquals("Valid", check(ee, null).getStatusCode());
    assertEquals("Valid", check(ee, null).getStatusCode());
    assertEquals(1, http_.hits("/ca.crl"));
    // A maximum age of 1 millisecond makes the cached CRL too old for the next check.
    profile_.setMaxRevocationAge(http_.url("/ca.crl"), 1L);
    assertEquals("Valid", check(ee, null).getStatusCode());
    // The forced download is the second request.
    assertEquals(2, http_.hits("/ca.crl"));
  }

  /**
   * Accepted CRLs are archived in PostgreSQL and read back from there when the download
   * fails.
   */
  @Test
  public void archivedCrlIsUsedWhenTheDownloadFails() throws Exception {
    // A unique path so that archive entries from earlier runs do not match this URL.
    String path = "/" + TestPKI.unique("archived") + ".crl";
    TestPKI.Entity ee = TestPKI.endEntity(ca_, "Archived", http_.url(path), null);
    http_.serve(path, crl(ee, CRLReason.keyCompromise).getEncoded());
    DefaultPKIConfiguration config = new DefaultPKIConfiguration(new CertStoreParameters[0]);
    // The archive is a PostgreSQL database reached through the test database URL.
    config.setArchive("database",
      new DefaultDataBaseParameters("archive", TestDatabases.POSTGRESQL_URL, false));
    // Only CRLs from this URL are archived.
    config.setArchiveRevocationInfo("crl", http_.url(path));
    // The archive factory must be configured before it hands out the archive passed to the
    // checker.
    ArchiveFactory.getInstance().configure(config.getArchiveConfiguration(), null);
    Archive archive = ArchiveFactory.getInstance().getArchive();
    checker_ = checker(config, archive);

    assertEquals("keyCompromise", reason(check(ee, null)));
    // The accepted CRL can be read back from the archive by type and URL.
    assertNotNull(archive.get("crl", http_.url(path), new Date(),
      ee.cert_.getNotBefore(), null));
    // Serving null makes the next download fail.
    http_.serve(path, null);
    // A newly configured checker, so the answer below comes from the archive after the failed
    // download.
    checker_ = checker(config, archive);
    assertEquals("keyCompromise", reason(check(ee, null)));
    // The second request is the failed download that the archive made up for.
    assertEquals(2, http_.hits(path));
  }

  /** A responder certificate another CA issued for OCSP signing may not sign for the CA. */
  @Test
  public void ocspResponseOfAnUntrustedSignerIsUnknown() throws Exception {
    // A second root, unknown to the checker's trust profile.
    TestPKI.Entity otherCA = TestPKI.rootCA(TestPKI.unique("Other CA"));
    TestPKI.Entity foreign = TestPKI.endEntity(ca_, "Foreign", null, http_.url("/foreign"));
    // The responder's certificate comes from the other CA; its map is empty, so it would answer
    // good if trusted.
    http_.serveOCSP("/foreign", TestPKI.ocspResponder(otherCA, "Foreign Responder"), new HashMap());
    profile_.setPreferredServiceOrder(new String[] {"ocsp"});

    // The signer is not accepted for the test CA, so the status is unknown with reason
    // Unspecified.
    assertEquals("Unspecified", reason(check(foreign, null)));
  }

  /** A PKI module trusts the answers of a responder certificate the CA issued for OCSP signing. */
  @Test
  public void delegatedResponderAnswersInTheModule() throws Exception {
    TestPKI.Entity good = TestPKI.endEntity(ca_, "Delegated Good", null, http_.url("/ocsp"));
    TestPKI.Entity revoked = TestPKI.endEntity(ca_, "Delegated Revoked", null, http_.url("/ocsp"));
    // The responder certificate is issued by the module's trust anchor.
    http_.serveOCSP("/ocsp", TestPKI.ocspResponder(ca_, TestPKI.unique("Responder")),
      Collections.singletonMap(revoked.cert_.getSerialNumber(),
        new RevokedStatus(revokedAt_, CRLReason.keyCompromise)));

    // The good certificate is valid with OCSP as the only service.
    assertTrue(validate(good, new String[] {"ocsp"}).isCertificateValid());
    PKIResult result = validate(revoked, new String[] {"ocsp"});
    assertEquals("REVOCATION", result.getFailedReason());
    // The failed validation carries the responder's revoked status.
    assertEquals("Invalid", result.getValidationResult().getRevocationStatus().getStatusCode());
  }

  /**
   * A PKI module does not trust an OCSP answer signed by a valid end entity of the CA: the next
   * service, the CRL, decides.
   */
  @Test
  public void endEntitySignedOcspAnswerIsRefusedInTheModule() throws Exception {
    // The leaf's CRL at /ca.crl lists it as revoked.
    TestPKI.Entity ee = TestPKI.endEntity(ca_, "Refused", http_.url("/ca.crl"), http_.url("/ocsp"));
    http_.serve("/ca.crl", crl(ee, CRLReason.keyCompromise).getEncoded());
    // The responder signs with an ordinary end entity certificate of the CA, with an empty status
    // map.
    http_.serveOCSP("/ocsp", TestPKI.endEntity(ca_, "Signer", http_.url("/ca.crl"), null),
      new HashMap());

    // OCSP comes first; the module refuses that answer, so the CRL's revocation decides.
    assertEquals("REVOCATION", validate(ee, new String[] {"ocsp", "crl"}).getFailedReason());
    // The responder was asked once, so its answer was received and then refused.
    assertEquals(1, http_.hits("/ocsp"));
  }

  /**
   * A CRL that only an untrusted issuer candidate verifies is not trusted, even when another
   * candidate (a DSA key that inherits its parameters), earlier or later, was trusted but did not
   * verify it.
   */
  @Test
  public void crlVerifiedOnlyByAnUntrustedCandidateIsNotTrusted() throws Exception {
    String name = TestPKI.unique("DSA CA");
    // A CA below the test CA whose DSA key has no parameters and inherits them.
    final TestPKI.Entity dsaCA = TestPKI.dsaCAWithoutParameters(ca_, name);
    // A root with the same name as dsaCA, so both are issuer candidates for the CRL.
    final TestPKI.Entity impostor = TestPKI.rootCA(name);
    // The victim's issuer is the impostor, which also signs its CRL.
    TestPKI.Entity ee = TestPKI.endEntity(impostor, "Victim", http_.url("/impostor.crl"), null);
    http_.serve("/impostor.crl",
      TestPKI.crl(impostor, new X509Certificate[0], revokedAt_, 0).getEncoded());
    // An array holding the candidate list, so the anonymous trust profile sees the list replaced
    // below.
    final X509Certificate[][] candidates = {{impostor.cert_, dsaCA.cert_}};
    RevocationTrustProfile trust = new RevocationTrustProfile() {
      public TrustResult isIssuerTrustedToIssueCRL(X509Certificate issuer, Date date,
        SupplementalRevocationSources sources, TransactionId tid) {
        // Only dsaCA is trusted to issue CRLs; any other candidate is refused.
        return issuer.equals(dsaCA.cert_) ? new TrustResultImpl(true, dsaCA.keys_.getPublic())
          : new TrustResultImpl(false, null);
      }

      public X509Certificate[] getIssuerCertificate(Name issuer, AuthorityKeyIdentifier aki,
        Date date, TransactionId tid) {
        // Returns whatever candidate list is current, regardless of name, key identifier and date.
        return candidates[0];
      }
    };

    // The impostor verifies the CRL but is untrusted, and dsaCA is trusted but does not verify it,
    // so the status is Unknown.
    assertEquals("Unknown", check(ee, trust, null).getStatusCode());
    // The same candidates in reverse order must give the same result.
    candidates[0] = new X509Certificate[] {dsaCA.cert_, impostor.cert_};
    assertEquals("Unknown", check(ee, trust, null).getStatusCode());
  }

  /**
   * A responder uri that fails as given is tried again re-encoded (ISO-8859-1 escapes to UTF-8),
   * and the response of the retry is the one checked.
   */
  @Test
  public void ocspRetryWithReencodedUriAnswers() throws Exception {
    // The responder URL's escape is the ISO-8859-1 form, which the server does not answer.
    TestPKI.Entity ee = TestPKI.endEntity(ca_, "Latin-1", null, http_.url("/ocsp%E4"));
    // The server answers only at the UTF-8 form of the same path, with an empty status map, so the
    // certificate is good.
    http_.serveOCSP("/ocsp%C3%A4", ca_, new HashMap());
    profile_.setPreferredServiceOrder(new String[] {"ocsp"});

    assertEquals("Valid", check(ee, null).getStatusCode());
    // One request at each form: the original failed and the re-encoded retry answered.
    assertEquals(1, http_.hits("/ocsp%E4"));
    assertEquals(1, http_.hits("/ocsp%C3%A4"));
  }
}
