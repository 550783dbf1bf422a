/*
 * Checks database cert stores against MariaDB and a second database. The MySQL store creates its
 * tables and stores certificates, and a generic store on the same parameters finds and removes
 * those rows. Until the tables exist, or if the database can't be reached, the generic store
 * throws CertStoreException. A certificate too big to store must leave no row.
 */
package iaik.pki.store.certstore.email.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pki.store.DefaultDataBaseParameters;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.DefaultSubjectDNCertSelector;
import iaik.pki.test.TestDatabases;
import iaik.pki.test.TestPKI;
import iaik.x509.X509Certificate;

import java.security.KeyPair;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.Extension;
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
    // Both stores use the same parameters, so they read and write the same tables.
    DBCertStore generic = new DBCertStore(params, null);
    X509Certificate ca = TestPKI.rootCA(TestPKI.unique("MySQL CA")).cert_;
    DefaultSubjectDNCertSelector selector = new DefaultSubjectDNCertSelector(ca);

    mysql.storeCertificate(ca, null);
    assertArrayEquals(new X509Certificate[] { ca }, mysql.getCertificates(selector, null));
    assertArrayEquals(new X509Certificate[] { ca }, generic.getCertificates(selector, null));
    assertTrue(generic.removeCertificate(ca, null));
    // The generic store already deleted the row, so the MySQL store finds nothing to remove and
    // returns false.
    assertFalse(mysql.removeCertificate(ca, null));
    assertEquals(0, mysql.getCertificates(selector, null).length);
  }

  /**
   * An unreachable database, or one without the tables yet, gives a CertStoreException; once the
   * tables exist the same store works.
   */
  @Test
  public void failsUntilItsDatabaseIsReady() throws Exception {
    X509Certificate ca = TestPKI.rootCA(TestPKI.unique("Generic CA")).cert_;
    // Nothing listens on port 1 of the loopback address, so every operation fails to connect.
    DBCertStore unreachable = new DBCertStore(new DefaultDataBaseParameters("down",
      "jdbc:mysql://127.0.0.1:1/pki?user=pki&password=pki", false), null);
    try {
      unreachable.removeCertificate(ca, null);
      fail("no connection");
    } catch (CertStoreException e) {
      // expected
    }

    // The database name is swapped for a unique one, so this database starts without tables.
    DefaultDataBaseParameters params = new DefaultDataBaseParameters("new",
      TestDatabases.MCKOI_URL.replaceFirst("/pki\\?", "/" + TestPKI.unique("new") + "?")
        + "&MODE=MySQL", false);
    DBCertStore generic = new DBCertStore(params, null);
    DefaultSubjectDNCertSelector selector = new DefaultSubjectDNCertSelector(ca);
    try {
      generic.getCertificates(selector, null);
      fail("no tables");
    } catch (CertStoreException e) {
      // expected
    }
    // Creating the tables through a MySQL store lets the same generic store instance, which failed
    // above, now find the certificate.
    new MySQLDBCertStore(params, null).storeCertificate(ca, null);
    assertArrayEquals(new X509Certificate[] { ca }, generic.getCertificates(selector, null));
  }

  /** A certificate too big for its column leaves no row behind. */
  @Test
  public void failedStoreLeavesNoRow() throws Exception {
    MySQLDBCertStore mysql = new MySQLDBCertStore(new DefaultDataBaseParameters("mysql",
      TestDatabases.MYSQL_URL, false), null);
    KeyPair keys = TestPKI.keyPair("EC");
    String name = "CN=" + TestPKI.unique("Big") + ",O=Test,C=AT";
    // The 70000-byte extension pushes the encoding past the 65535-byte limit of a MySQL BLOB
    // column.
    X509Certificate big = TestPKI.cert(name, keys.getPublic(), name, keys.getPrivate(),
      new Extension[] { TestPKI.ext(new ASN1ObjectIdentifier("1.2.3.4"), false,
        new DEROctetString(new byte[70000])) });
    try {
      mysql.storeCertificate(big, null);
      fail("too big for a BLOB");
    } catch (CertStoreException e) {
      // expected
    }
    // Removal returns false, so the failed store left no row.
    assertFalse(mysql.removeCertificate(big, null));
  }
}
