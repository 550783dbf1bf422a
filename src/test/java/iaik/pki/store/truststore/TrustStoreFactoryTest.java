/*
 * Tests trust stores built by TrustStoreFactory from a profile of id, type and location, for the
 * types "memory", "directory" and "db2". The memory store's contents are dumped into a folder,
 * which a second profile then opens as a directory store. The db2 store runs on PostgreSQL and
 * must come back wrapped in the trust store cache; a non-numeric id for it fails.
 */
package iaik.pki.store.truststore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.pki.store.truststore.memorytruststore.MemoryTrustStore;
import iaik.pki.test.TestDatabases;
import iaik.pki.test.TestPKI;
import iaik.x509.X509Certificate;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrustStoreFactoryTest {

  /**
   * JUnit gives each test a new temporary folder and deletes it afterwards, so the dump folder
   * starts empty.
   */
  @Rule
  public TemporaryFolder folder_ = new TemporaryFolder();

  /**
   * A memory trust store, dumped into a folder that then serves as a directory trust store,
   * named by a file: URL with an escaped space.
   */
  @Test
  public void memoryAndDirectoryTrustStores() throws Exception {
    X509Certificate root = TestPKI.rootCA("Memory Root").cert_;
    X509Certificate other = TestPKI.rootCA("Other Root").cert_;
    TrustStore memory = TrustStoreFactory.getInstance(
      new DefaultTrustStoreProfile(TestPKI.unique("mem"), "memory", null), null);
    assertTrue(memory.addCertificate(root, null));
    // Adding a certificate that is already trusted returns false.
    assertFalse(memory.addCertificate(root, null));
    assertTrue(memory.isCertificateTrusted(root, null));
    assertFalse(memory.isCertificateTrusted(other, null));
    assertEquals(Collections.singleton(root), memory.getTrustedCertificates(null));
    // The space in the folder name becomes %20 in dir.toURI(), so the directory profile gets an
    // escaped file: URL.
    File dir = new File(folder_.getRoot(), "dump folder");
    ((MemoryTrustStore) memory).dumpMemoryTrustStore(dir.getPath(), null);
    // Removing the root here, after the dump, shows that the directory store later trusts it
    // because of the dumped file.
    assertTrue(memory.removeCertificate(root, null));
    assertFalse(memory.isCertificateTrusted(root, null));

    TrustStore directory = TrustStoreFactory.getInstance(new DefaultTrustStoreProfile(
      TestPKI.unique("dir"), "directory", dir.toURI().toString()), null);
    assertTrue(directory.isCertificateTrusted(root, null));
    assertTrue(directory.addCertificate(other, null));
    // Two files: the dumped root and the one written for the added other.
    assertEquals(2, dir.list().length);
    assertEquals(new HashSet(Arrays.asList(new X509Certificate[] { root, other })),
      directory.getTrustedCertificates(null));
    assertTrue(directory.removeCertificate(root, null));
    assertFalse(directory.isCertificateTrusted(root, null));
    assertEquals(1, dir.list().length);
  }

  /**
   * The db2 trust store on PostgreSQL, behind the trust store cache.
   */
  @Test
  public void db2TrustStoreOnPostgreSQL() throws Exception {
    X509Certificate root = TestPKI.rootCA(TestPKI.unique("DB2 Root")).cert_;
    // nextInt(900000) gives 0 to 899999, so the id is a six-digit number from 100000 to 999999.
    String id = String.valueOf(100000 + new Random().nextInt(900000));
    TrustStore db2 = TrustStoreFactory.getInstance(
      new DefaultTrustStoreProfile(id, "db2", TestDatabases.POSTGRESQL_URL), null);
    assertTrue(db2 instanceof TrustStoreCache);
    assertFalse(db2.isCertificateTrusted(root, null));
    assertTrue(db2.addCertificate(root, null));
    assertTrue(db2.isCertificateTrusted(root, null));
    assertEquals(Collections.singleton(root), db2.getTrustedCertificates(null));
    assertTrue(db2.removeCertificate(root, null));
    assertFalse(db2.isCertificateTrusted(root, null));
    assertEquals(0, db2.getTrustedCertificates(null).size());
  }

  @Test(expected = TrustStoreException.class)
  public void db2TrustStoreNeedsANumericId() throws Exception {
    // "ts-01" is not a number, which the db2 type rejects.
    TrustStoreFactory.getInstance(
      new DefaultTrustStoreProfile("ts-01", "db2", TestDatabases.POSTGRESQL_URL), null);
  }
}
