/*
 * Tests the PKI module that PKIFactory gives for a profile, with the factory set up on a memory
 * cert store and a memory trust store holding one new root CA. TestPKI makes the certificates,
 * CRLs and OCSP responses, and TestPKI's HTTP server serves CRLs and CA certificates, counting
 * hits per path. A null failed reason from validateCertificate means the certificate is valid;
 * otherwise the reason is a code such as REVOCATION, NO CHAIN or KEY USAGE.
 */
package iaik.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.DefaultSubjectDNCertSelector;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.test.TestHttp;
import iaik.pki.test.TestPKI;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * PKIFactory configured with a memory cert store, and the modules it gives for profiles.
 */
public class PKIModuleTest {

  private static final TransactionId TID = new TransactionIdImpl("module");

  private TestHttp http_;
  private TestPKI.Entity root_;
  private DefaultPKIProfile profile_;
  private PKIModule module_;

  @Before
  public void setUp() throws Exception {
    http_ = new TestHttp();
    root_ = TestPKI.rootCA(TestPKI.unique("Module Root"));
    PKIFactory.getInstance().configure(new DefaultPKIConfiguration(new CertStoreParameters[] {
      new GenericCertStoreParameters("cs-module", false, "memory")}), TID);
    DefaultTrustStoreProfile trust = new DefaultTrustStoreProfile(TestPKI.unique("ts"), "memory",
      null);
    // The root is the only trust anchor, so any intermediate has to come from somewhere else, as
    // the authority info access test shows.
    TrustStoreFactory.getInstance(trust, TID).addCertificate(root_.cert_, TID);
    profile_ = new DefaultPKIProfile(trust);
    module_ = PKIFactory.getInstance().getPKIModule(profile_);
  }

  @After
  public void tearDown() {
    // Stops the HTTP server that setUp starts for each test.
    http_.stop();
  }

  /**
   * A CRL of the root dated now. Null gives an empty CRL; otherwise the one certificate is listed
   * with reason keyCompromise.
   */
  private X509CRL crl(TestPKI.Entity revoked) throws Exception {
    return TestPKI.crl(root_, revoked == null ? new X509Certificate[0]
      : new X509Certificate[] {revoked.cert_}, new Date(), CRLReason.keyCompromise);
  }

  /** A negative timeout is refused before it is stored: the earlier configuration still works. */
  @Test
  public void negativeTimeoutIsRefused() throws Exception {
    DefaultPKIConfiguration config = new DefaultPKIConfiguration(new CertStoreParameters[0]);
    config.setTimeout(-1);
    try {
      PKIFactory.getInstance().configure(config, TID);
      fail();
    } catch (PKIException e) {
      assertEquals("iaik.pki.PKIFactory:2", e.getUniqueId());
    }
    // The end entity has no distribution point and revocation checking is off. A null failed
    // reason therefore shows that the configuration from setUp is still in place.
    TestPKI.Entity ee = TestPKI.endEntity(root_, "After", null, null);
    assertNull(PKIFactory.getInstance().getPKIModule(profile_)
      .validateCertificate(null, ee.cert_, null, null, TID).getFailedReason());
  }

  /** With revocation checking on, a certificate its CRL lists is invalid. */
  @Test
  public void revokedCertificateIsInvalid() throws Exception {
    TestPKI.Entity ee = TestPKI.endEntity(root_, "Revoked", http_.url("/root.crl"), null);
    TestPKI.Entity good = TestPKI.endEntity(root_, "Good", http_.url("/root.crl"), null);
    // The CRL at the shared distribution point lists only ee, so good passes and ee fails with
    // revocation status Invalid.
    http_.serve("/root.crl", crl(ee).getEncoded());
    profile_.setRevocationChecking(true);
    // The module is fetched again after revocation checking is switched on in the profile.
    module_ = PKIFactory.getInstance().getPKIModule(profile_);

    PKIResult result = module_.validateCertificate(null, ee.cert_, null, null, TID);
    assertEquals("REVOCATION", result.getFailedReason());
    assertEquals("Invalid", result.getValidationResult().getRevocationStatus().getStatusCode());
    assertNull(module_.validateCertificate(null, good.cert_, null, null, TID).getFailedReason());
  }

  /** The second form of validateCertificate checks with the given CRLs and OCSP responses only. */
  @Test
  public void givenCrlsAndOcspResponses() throws Exception {
    // Nothing is ever served at ee's distribution point, and the final zero-hit check proves it
    // was never fetched. Every result must therefore come from the CRLs and OCSP responses passed
    // in.
    TestPKI.Entity ee = TestPKI.endEntity(root_, "Offline", http_.url("/root.crl"), null);
    profile_.setRevocationChecking(true);
    module_ = PKIFactory.getInstance().getPKIModule(profile_);

    // A given CRL that lists ee makes it invalid; an empty CRL from the same root leaves it valid.
    assertEquals("REVOCATION", module_.validateCertificate(null, ee.cert_, null,
      new X509CRL[] {crl(ee)}, null, false, null, TID).getFailedReason());
    assertNull(module_.validateCertificate(null, ee.cert_, null, new X509CRL[] {crl(null)}, null,
      false, null, TID).getFailedReason());
    // The response comes from TestPKI for the root and marks ee revoked with reason superseded.
    // With ocsp first in the preferred service order, this response alone yields REVOCATION.
    OCSPResponse revoked = new OCSPResponse(new ByteArrayInputStream(TestPKI.ocspResponse(root_,
      new CertificateID[] {TestPKI.certificateID(ee.cert_, root_)},
      new CertificateStatus[] {new RevokedStatus(new Date(), CRLReason.superseded)})));
    profile_.setPreferredServiceOrder(new String[] {"ocsp"});
    assertEquals("REVOCATION", module_.validateCertificate(null, ee.cert_, null, null,
      new OCSPResponse[] {revoked}, false, null, TID).getFailedReason());
    assertEquals(0, http_.hits("/root.crl"));
  }

  /** Intermediates are fetched from authority info access and added to the writeable store. */
  @Test
  public void intermediatesFromAuthorityInfoAccessAreAdded() throws Exception {
    String caName = TestPKI.unique("Module CA");
    TestPKI.Entity ca = TestPKI.intermediateCA(root_, caName);
    http_.serve("/ca.der", ca.cert_.getEncoded());
    // ee is issued by the intermediate CA, which the trust store does not hold. Its authority info
    // access points to where the CA certificate is served, and its critical key usage allows only
    // digitalSignature.
    X509Certificate ee = TestPKI.cert("CN=AIA EE,O=Test,C=AT", TestPKI.keyPair("RSA").getPublic(),
      "CN=" + caName + ",O=Test,C=AT", ca.keys_.getPrivate(), new Extension[] {TestPKI.ext(
        Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
          AccessDescription.id_ad_caIssuers, new GeneralName(
            GeneralName.uniformResourceIdentifier, http_.url("/ca.der")))),
        TestPKI.ext(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature))});

    assertEquals("NO CHAIN", module_.validateCertificate(null, ee, null, null, TID)
      .getFailedReason());
    profile_.setUseAuthorityInfoAccess(true);
    profile_.setAutoAddCertificates(true);
    // With authority info access and auto-add on, the chain validates. The writeable cert store
    // then holds exactly one certificate with the CA's subject DN.
    assertNull(module_.validateCertificate(null, ee, null, null, TID).getFailedReason());
    assertEquals(1, PKIFactory.getInstance().getCertInfoStore().getWriteableCertStore(TID)
      .getCertificates(new DefaultSubjectDNCertSelector(ca.cert_), TID).length);
    // a key usage the certificate does not allow (keyCertSign)
    assertEquals("KEY USAGE", module_.validateCertificate(null, ee, null,
      new boolean[] {false, false, false, false, false, true}, TID).getFailedReason());
  }
}
