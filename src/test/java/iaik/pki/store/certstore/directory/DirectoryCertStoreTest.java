/*
 * Checks directory cert stores, each on a fresh temporary folder. One is built from an XML
 * configuration that names a folder not yet present and asks to create it. Other tests check that
 * a read-only store finds but refuses to store and leaves the folder unchanged, and that a missing
 * folder fails when creation isn't asked for.
 */
package iaik.pki.store.certstore.directory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pki.config.ConfigurationFactory;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.DefaultSubjectDNCertSelector;
import iaik.pki.test.TestPKI;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectoryCertStoreTest {

  /**
   * JUnit makes a new temporary folder for each test and deletes it afterwards, so file counts
   * start from zero.
   */
  @Rule
  public TemporaryFolder tmp_ = new TemporaryFolder();

  /** A store of the XML configuration makes its folder, stores, finds and removes. */
  @Test
  public void storesFindsAndRemovesCertificates() throws Exception {
    // The "certs" subfolder doesn't exist yet; createnew="true" in the configuration has the store
    // make it.
    File dir = new File(tmp_.getRoot(), "certs");
    // The configuration holds one cert store, so the first parameters are the directory store's.
    CertStore store = CertStoreFactory.getInstance(ConfigurationFactory.getPKIConfiguration(null,
      "xml", new ByteArrayInputStream(("<p:PKIConfiguration "
        + "xmlns:p=\"http://www.iaik.tugraz.at/namespace/pki/20041109#\">"
        + "<p:DirectoryCertStore id=\"cs-dir\" rootdir=\"" + dir + "\" createnew=\"true\"/>"
        + "</p:PKIConfiguration>").getBytes("UTF-8"))).getCertStoreConfiguration()
      .getParameters()[0], null);
    TestPKI.Entity ca = TestPKI.rootCA("Directory CA");
    X509Certificate ee = TestPKI.endEntity(ca, "Bob", "bob@example.org").cert_;
    store.storeCertificate(ca.cert_, null);
    store.storeCertificate(ee, null);

    // One file per stored certificate: the CA and the end entity.
    assertEquals(2, dir.list().length);
    DefaultSubjectDNCertSelector bySubject = new DefaultSubjectDNCertSelector(ee);
    assertArrayEquals(new X509Certificate[] {ee}, store.getCertificates(bySubject, null));
    // The cast gives access to removeCertificate; it returns true because the certificate was
    // stored.
    assertTrue(((DirectoryCertStore) store).removeCertificate(ee, null));
    assertEquals(0, store.getCertificates(bySubject, null).length);
    assertArrayEquals(new X509Certificate[] {ca.cert_},
      store.getCertificates(new DefaultSubjectDNCertSelector(ca.cert_), null));
  }

  /** A read-only store finds but refuses to store; a missing folder is made only if asked. */
  @Test
  public void readOnlyAndMissingFolders() throws Exception {
    TestPKI.Entity ca = TestPKI.rootCA("Directory CA");
    // A writeable store over the existing temporary root stores the CA, which the read-only store
    // below then finds.
    CertStoreFactory.getInstance(new DefaultDirectoryCertStoreParameters("rw",
      tmp_.getRoot().getPath(), false, false), null).storeCertificate(ca.cert_, null);
    CertStore readOnly = CertStoreFactory.getInstance(new DefaultDirectoryCertStoreParameters(
      "ro", tmp_.getRoot().getPath(), false, true), null);

    assertEquals(1, readOnly.getCertificates(new DefaultSubjectDNCertSelector(ca.cert_), null)
      .length);
    try {
      readOnly.storeCertificate(TestPKI.rootCA("Other CA").cert_, null);
      fail();
    } catch (CertStoreException e) {
      // The refused certificate left no file, so only the CA's file remains.
      assertEquals(1, tmp_.getRoot().list().length);
    }
    try {
      CertStoreFactory.getInstance(new DefaultDirectoryCertStoreParameters("missing",
        new File(tmp_.getRoot(), "missing").getPath(), false, false), null);
      fail();
    } catch (CertStoreException e) {
      // Without creation asked for, the missing folder makes the factory fail and isn't created.
      assertTrue(!new File(tmp_.getRoot(), "missing").exists());
    }
  }
}
