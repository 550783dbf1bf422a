package iaik.pki.store.certstore.email.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.pki.store.DefaultDataBaseParameters;
import iaik.pki.store.certstore.DefaultSubjectDNCertSelector;
import iaik.pki.test.TestDatabases;
import iaik.pki.test.TestPKI;
import iaik.x509.X509Certificate;

import org.junit.Test;

public class MySQLDBCertStoreTest {

  /**
   * The MySQL store creates its tables and stores; the generic store finds and removes on them.
   */
  @Test
  public void storesFindsAndRemovesOnMariaDB() throws Exception {
    DefaultDataBaseParameters params = new DefaultDataBaseParameters("mysql",
      TestDatabases.MYSQL_URL, false);
    MySQLDBCertStore mysql = new MySQLDBCertStore(params, null);
    DBCertStore generic = new DBCertStore(params, null);
    X509Certificate ca = TestPKI.rootCA(TestPKI.unique("MySQL CA")).cert_;
    DefaultSubjectDNCertSelector selector = new DefaultSubjectDNCertSelector(ca);

    mysql.storeCertificate(ca, null);
    assertArrayEquals(new X509Certificate[] { ca }, mysql.getCertificates(selector, null));
    assertArrayEquals(new X509Certificate[] { ca }, generic.getCertificates(selector, null));
    assertTrue(generic.removeCertificate(ca, null));
    assertFalse(mysql.removeCertificate(ca, null));
    assertEquals(0, mysql.getCertificates(selector, null).length);
  }
}
