package iaik.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.test.TestPKI;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.bouncycastle.asn1.x509.Extension;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SimplePKI: its static calls with given trust anchors, and instances made from a configuration
 * with a profile.
 */
public class SimplePKITest {

  private static final TransactionId TID = new TransactionIdImpl("simple");

  @Rule
  public TemporaryFolder tmp_ = new TemporaryFolder();

  /**
   * Static calls, now and at a date, for certificates that are good, expired, wrongly signed and
   * untrusted.
   */
  @Test
  public void staticCalls() throws Exception {
    TestPKI.Entity root = TestPKI.rootCA(TestPKI.unique("Simple Root"));
    String caName = TestPKI.unique("Simple CA");
    TestPKI.Entity ca = TestPKI.intermediateCA(root, caName);
    TestPKI.Entity ee = TestPKI.endEntity(ca, "Simple EE", "ee@example.org");
    X509Certificate[] roots = {root.cert_};
    X509Certificate[] intermediates = {ca.cert_};

    assertTrue(SimplePKI.isCertificateValid(TID, roots, intermediates, ee.cert_));
    // a year and a day from now the certificates have expired
    PKIResult expired = SimplePKI.validateCertificate(TID,
      new Date(System.currentTimeMillis() + 366L * 24 * TestPKI.HOUR), roots, intermediates, ee.cert_, null);
    assertEquals("CERTIFICATE EXPIRED", expired.getFailedReason());

    // signed by the root instead of the CA named as its issuer
    X509Certificate forged = TestPKI.cert("CN=Forged,O=Test,C=AT", ee.keys_.getPublic(),
      "CN=" + caName + ",O=Test,C=AT", root.keys_.getPrivate(), new Extension[0]);
    assertEquals("CHAINING",
      SimplePKI.validateCertificate(TID, roots, intermediates, forged).getFailedReason());

    // the root trusted by the earlier calls is not trusted by a call that does not give it
    PKIResult untrusted = SimplePKI.validateCertificate(TID,
      new X509Certificate[] {TestPKI.rootCA(TestPKI.unique("Other Root")).cert_}, intermediates,
      ee.cert_);
    assertEquals("NO CHAIN", untrusted.getFailedReason());
  }

  /** Instances from a configuration and a profile, each in XML and in the plain format. */
  @Test
  public void instances() throws Exception {
    TestPKI.Entity root = TestPKI.rootCA(TestPKI.unique("Instance Root"));
    TestPKI.Entity ee = TestPKI.endEntity(root, "Instance EE", "i@example.org");
    File trust = tmp_.newFolder("trust");
    FileOutputStream out = new FileOutputStream(new File(trust, "root.der"));
    root.cert_.writeTo(out);
    out.close();
    String uri = trust.toURI().toString();

    SimplePKI xml = new SimplePKI(TID, write("config.xml", "<p:PKIConfiguration "
      + "xmlns:p=\"http://www.iaik.tugraz.at/namespace/pki/20041109#\"><p:MemoryCertStore id=\"m\"/>"
      + "</p:PKIConfiguration>"), "xml");
    assertTrue(Configurator.isConfigured());
    try {
      xml.validateCertificate(null, ee.cert_);
      fail("no profile");
    } catch (PKIException e) {
      assertEquals("PKI:4", e.getUniqueId());
    }
    xml.setProfile(write("profile.xml", "<p:PKIProfile "
      + "xmlns:p=\"http://www.iaik.tugraz.at/namespace/pki/20041109#\">"
      + "<p:DirectoryTrustStore id=\"t\" uri=\"" + uri + "\"/></p:PKIProfile>"), "xml");
    assertTrue(xml.isCertificateValid(null, ee.cert_));

    SimplePKI plain = new SimplePKI(TID, write("config.txt", "[MemoryCertStore]\nid=m\n"), "plain");
    plain.setProfile(write("profile.txt", "[DirectoryTrustStore]\nid=t\nuri=" + uri + "\n"),
      "plain");
    assertTrue(plain.isCertificateValid(new Date(), null, ee.cert_, null));

    SimplePKI empty = new SimplePKI(TID);
    empty.setConfiguration(new DefaultPKIConfiguration(new CertStoreParameters[0]));
    empty.setProfile(new DefaultPKIProfile(new DefaultTrustStoreProfile(TestPKI.unique("t"),
      "memory", null)));
    assertEquals("NO CHAIN", empty.validateCertificate(null, ee.cert_).getFailedReason());
  }

  /** The error ids for a missing file, an unparsable file and a missing profile. */
  @Test
  public void errorIds() throws Exception {
    File missing = new File(tmp_.getRoot(), "missing.xml");
    File broken = write("broken.xml", "<no-pki/>");
    try {
      new SimplePKI(TID, missing, "xml");
      fail();
    } catch (PKIException e) {
      assertEquals("PKI:0", e.getUniqueId());
    }
    SimplePKI pki = new SimplePKI(TID);
    String[] ids = {"PKI:2", "PKI:1", "PKI:4", "PKI:3"};
    for (int i = 0; i < ids.length; i++) {
      try {
        File file = (i % 2 == 0) ? missing : broken;
        if (i < 2) {
          pki.setConfiguration(file, "xml");
        } else {
          pki.setProfile(file, "xml");
        }
        fail(ids[i]);
      } catch (PKIException e) {
        assertEquals(ids[i], e.getUniqueId());
      }
    }
  }

  private File write(String name, String text) throws Exception {
    File file = new File(tmp_.getRoot(), name);
    FileOutputStream out = new FileOutputStream(file);
    out.write(text.getBytes("UTF-8"));
    out.close();
    return file;
  }
}
