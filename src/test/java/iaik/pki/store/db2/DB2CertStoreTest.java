package iaik.pki.store.db2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.asn1.structures.Name;
import iaik.pki.store.DefaultDataBaseParameters;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.DefaultSubjectDNCertSelector;
import iaik.pki.store.certstore.selector.X509CertSelector;
import iaik.pki.test.TestDatabases;
import iaik.pki.test.TestPKI;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.KeyPair;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.junit.Test;

/**
 * The DB2 cert store on each database type whose handler creates the tables.
 */
public class DB2CertStoreTest {

  @Test
  public void worksOnMcKoi() throws Exception {
    check(TestDatabases.MCKOI_URL);
  }

  @Test
  public void worksOnPostgreSQL() throws Exception {
    check(TestDatabases.POSTGRESQL_URL);
  }

  @Test
  public void worksOnMariaDB() throws Exception {
    check(TestDatabases.MYSQL_URL);
  }

  /** containsCertificate connects by itself when it is the first call on a new store. */
  @Test
  public void containsCertificateAsFirstCall() throws Exception {
    DB2Store db = DB2StoreFactory.getInstance(TestDatabases.MCKOI_URL.replaceFirst("/pki\\?",
      "/" + TestPKI.unique("first") + "?"), null);
    X509Certificate cert = TestPKI.rootCA(TestPKI.unique("First")).cert_;
    assertFalse(db.containsCertificate(db.getCertificateId(cert), null));
  }

  /**
   * A store whose handler is set after it was made hashes subject DNs like the others, so what it
   * stores is found by DN.
   */
  @Test
  public void handlerSetLater() throws Exception {
    DB2Store db = new DB2Store();
    db.setConnectionHandler(new McKoiHandler(TestDatabases.MCKOI_URL.replaceFirst("/pki\\?",
      "/" + TestPKI.unique("later") + "?"), null));
    X509Certificate cert = TestPKI.rootCA(TestPKI.unique("Later")).cert_;
    db.storeCertificate(cert, null);
    assertArrayEquals(new X509Certificate[] { cert },
      db.getCertificatesByDN(((Name) cert.getSubjectDN()).getRFC2253String(), null));
  }

  /** A selector with neither an e-mail address nor a subject DN can't search the store. */
  @Test(expected = CertStoreException.class)
  public void selectorWithoutSubjectOrEmail() throws Exception {
    DB2CertStore store = (DB2CertStore) CertStoreFactory.getInstance(
      new DefaultDataBaseParameters("db2", TestDatabases.MCKOI_URL, false), null);
    X509CertSelector bySerial = new X509CertSelector();
    bySerial.setSerialNumber(BigInteger.ONE);
    store.getCertificates(bySerial, null);
  }

  /**
   * After a store that fails (a certificate too big for the MariaDB column) trust marks are still
   * committed; a store or remove that meets a dropped connection fails quietly, as documented.
   */
  @Test
  public void failedStoreOrRemoveKeepsTheStoreWorking() throws Exception {
    DB2Store db = DB2StoreFactory.getInstance(TestDatabases.MYSQL_URL, null);
    X509Certificate ca = TestPKI.rootCA(TestPKI.unique("Trusted CA")).cert_;
    KeyPair keys = TestPKI.keyPair("EC");
    String name = "CN=" + TestPKI.unique("Big") + ",O=Test,C=AT";
    X509Certificate big = TestPKI.cert(name, keys.getPublic(), name, keys.getPrivate(),
      new Extension[] { TestPKI.ext(new ASN1ObjectIdentifier("1.2.3.4"), false,
        new DEROctetString(new byte[70000])) });
    String caId = db.getCertificateId(ca);
    db.storeCertificate(ca, null);
    db.storeCertificate(big, null);
    assertFalse(db.containsCertificate(db.getCertificateId(big), null));
    db.setTrustedCertificate(caId, 21, null);

    dropConnection(db);
    db.storeCertificate(ca, null);
    assertTrue(db.isCertificateTrusted(caId, 21, null));
    dropConnection(db);
    assertFalse(db.removeCertificate(ca, null));
    assertTrue(db.removeCertificate(ca, null));
  }

  /** Ends the store's connection on the server, as a restart of the server would. */
  private static void dropConnection(DB2Store db) throws Exception {
    ResultSet id = db.dbConnection_.createStatement().executeQuery("SELECT CONNECTION_ID()");
    id.next();
    Connection admin = DriverManager.getConnection(TestDatabases.MYSQL_URL);
    admin.createStatement().execute("KILL " + id.getLong(1));
    admin.close();
  }

  /**
   * Store, find by subject DN (X509CertSelector's string setter) and by e-mail (spelled as in
   * the certificate, which the store keeps lower-cased), the date query, the counts, remove.
   */
  private void check(String url) throws Exception {
    DB2CertStore store = (DB2CertStore) CertStoreFactory.getInstance(
      new DefaultDataBaseParameters("db2", url, false), null);
    DB2Store db = store.getDB2Store();
    TestPKI.Entity ca = TestPKI.rootCA(TestPKI.unique("DB2 CA"));
    String email = TestPKI.unique("Alice") + "@Example.ORG";
    X509Certificate ee = TestPKI.endEntity(ca, "Alice", email).cert_;
    Date before = new Date(System.currentTimeMillis() - 2000);
    int certs = db.getCertNumber(0, null);
    int emails = db.getCertNumber(2, null);

    store.storeCertificate(ca.cert_, null);
    store.storeCertificate(ee, null);
    assertEquals(certs + 2, db.getCertNumber(0, null));
    assertEquals(emails + 1, db.getCertNumber(2, null));

    X509CertSelector bySubject = new X509CertSelector();
    bySubject.setSubjectDN(((Name) ee.getSubjectDN()).getRFC2253String(), true);
    assertArrayEquals(new X509Certificate[] { ee }, store.getCertificates(bySubject, null));
    assertArrayEquals(new X509Certificate[] { ee },
      store.getCertificates(new EmailCertSelectorImpl(email), null));
    assertTrue(certsOf(db.getCertificates(before, false, 0, null)).contains(ee));
    assertFalse(certsOf(db.getCertificates(before, true, 0, null)).contains(ee));

    assertTrue(store.removeCertificate(ee, null));
    assertFalse(store.removeCertificate(ee, null));
    assertEquals(0, store.getCertificates(new DefaultSubjectDNCertSelector(ee), null).length);
    assertEquals(0, store.getCertificates(new EmailCertSelectorImpl(email), null).length);
    assertTrue(store.removeCertificate(ca.cert_, null));
    assertEquals(certs, db.getCertNumber(0, null));
  }

  private static List certsOf(DateAndCertificate[] found) {
    X509Certificate[] certs = new X509Certificate[found.length];
    for (int i = 0; i < found.length; i++) {
      certs[i] = found[i].getCertificate();
    }
    return Arrays.asList(certs);
  }
}
