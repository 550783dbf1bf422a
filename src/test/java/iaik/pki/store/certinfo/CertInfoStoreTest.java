/*
 * Checks that a cert info store over a database store and a memory store finds issuers only when
 * asked to search its cert stores. The intermediate goes into the memory store and the root into
 * the database store, so the two-step chain needs both stores.
 */
package iaik.pki.store.certinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import iaik.pki.GenericCertStoreParameters;
import iaik.pki.store.DefaultDataBaseParameters;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.db2.DB2CertStore;
import iaik.pki.test.TestDatabases;
import iaik.pki.test.TestPKI;
import iaik.x509.X509Certificate;

import org.junit.Test;

public class CertInfoStoreTest {

  /**
   * Issuers are found in the cert stores (a read-only database store and a memory store) only when
   * asked to search them, and the writeable store is the memory store.
   */
  @Test
  public void findsIssuersInCertStores() throws Exception {
    TestPKI.Entity root = TestPKI.rootCA(TestPKI.unique("Info Root"));
    TestPKI.Entity sub = TestPKI.intermediateCA(root, TestPKI.unique("Info Sub"));
    X509Certificate ee = TestPKI.endEntity(sub, "Carol", "carol@example.org").cert_;
    CertStore database = CertStoreFactory.getInstance(
      new DefaultDataBaseParameters("info-db", TestDatabases.MCKOI_URL, true), null);
    CertStore memory = CertStoreFactory.getInstance(
      new GenericCertStoreParameters("info-mem", false, "memory"), null);
    CertInfoStore store = CertInfoStoreFactory.getInstance(new CertStore[] { database, memory });
    // The memory store is chosen for writing even though the database store comes first in the
    // array.
    assertSame(memory, store.getWriteableCertStore(null));
    store.getWriteableCertStore(null).storeCertificate(sub.cert_, null);
    ((DB2CertStore) database).getDB2Store().storeCertificate(root.cert_, null);

    CertInfo info = store.createCertInfo(ee, null);
    // With false the cert stores aren't searched, so nothing is found.
    assertEquals(0, info.getIssuers(null, false).length);
    CertIssuer[] issuers = info.getIssuers(null, true);
    assertEquals(1, issuers.length);
    assertEquals(sub.cert_, issuers[0].getCertificate(null));

    // The intermediate's own issuer comes from the database store, so the lookup also searches the
    // second store of the array.
    CertIssuer[] rootLinks = issuers[0].getIssuers(null, true);
    assertEquals(1, rootLinks.length);
    assertEquals(root.cert_, rootLinks[0].getCertificate(null));
  }
}
