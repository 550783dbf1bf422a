/*
 * Runs the LDAP cert store against an in-memory directory server that starts fresh for each test.
 * The XML configuration lists the LDAP store first and a memory store second under the base DN
 * o=Test,c=AT. One test stores only the intermediate CA in the directory and validates an end
 * entity, so the path can be built only through an LDAP lookup. The other checks that the subject
 * DN filters the certificates of one entry, that storing is refused and that the memory store
 * becomes the writeable one.
 */
package iaik.pki.store.certstore.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.DefaultPKIProfile;
import iaik.pki.PKIConfiguration;
import iaik.pki.PKIFactory;
import iaik.pki.config.ConfigurationFactory;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.DefaultSubjectDNCertSelector;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.test.TestLdap;
import iaik.pki.test.TestPKI;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.util.Date;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The LDAP cert store on UnboundID's in-memory directory server. The names are written
 * country first, so that their RFC 2253 form ("CN=...,O=Test,C=AT") names the directory entries.
 */
public class LDAPCertStoreTest {

  /**
   * One transaction id is shared by every call in both tests.
   */
  private static final TransactionId TID = new TransactionIdImpl("ldap");

  private TestLdap ldap_;

  @Before
  public void setUp() throws Exception {
    // A new server per test keeps the entries of one test from the other.
    ldap_ = new TestLdap();
  }

  @After
  public void tearDown() {
    // Stopping the server in @After frees its port even when a test fails.
    ldap_.stop();
  }

  /** An XML configuration with an LDAP store on the test server, then a memory store. */
  private PKIConfiguration config() throws Exception {
    return ConfigurationFactory.getPKIConfiguration(TID, "xml",
      new ByteArrayInputStream(("<p:PKIConfiguration "
        + "xmlns:p=\"http://www.iaik.tugraz.at/namespace/pki/20041109#\">"
        + "<p:LDAPCertStore id=\"cs-ldap\" host=\"127.0.0.1\" port=\"" + ldap_.port()
        + "\" basedn=\"o=Test,c=AT\"/><p:MemoryCertStore id=\"cs-mem\"/>"
        + "</p:PKIConfiguration>").getBytes("UTF-8")));
  }

  /** Path construction finds the intermediate CA in the directory. */
  @Test
  public void validationFindsTheIntermediateInTheDirectory() throws Exception {
    // Critical basic constraints with cA set let the root and intermediate sign certificates.
    Extension[] ca = {TestPKI.ext(Extension.basicConstraints, true, new BasicConstraints(true))};
    KeyPair rootKeys = TestPKI.keyPair("EC");
    KeyPair caKeys = TestPKI.keyPair("EC");
    X509Certificate root = TestPKI.cert("C=AT,O=Test,CN=LDAP Root", rootKeys.getPublic(),
      "C=AT,O=Test,CN=LDAP Root", rootKeys.getPrivate(), ca);
    // The intermediate is signed with the root's private key and names the root as issuer,
    // chaining the two.
    X509Certificate intermediate = TestPKI.cert("C=AT,O=Test,CN=LDAP CA", caKeys.getPublic(),
      "C=AT,O=Test,CN=LDAP Root", rootKeys.getPrivate(), ca);
    X509Certificate ee = TestPKI.cert("C=AT,O=Test,CN=LDAP EE",
      TestPKI.keyPair("EC").getPublic(), "C=AT,O=Test,CN=LDAP CA", caKeys.getPrivate(),
      new Extension[0]);
    // The directory entry DN is the intermediate's name in RFC 2253 order; the intermediate is put
    // nowhere else.
    ldap_.add("cn=LDAP CA,o=Test,c=AT", "cACertificate;binary", intermediate.toByteArray());
    PKIFactory.getInstance().configure(config(), TID);
    // A memory trust store under a unique id holds only the root as trust anchor.
    DefaultTrustStoreProfile trust = new DefaultTrustStoreProfile(TestPKI.unique("ldap"),
      "memory", null);
    TrustStoreFactory.getInstance(trust, TID).addCertificate(root, TID);

    // Validation succeeds only if path construction fetched the intermediate from the LDAP store,
    // since neither the trust store nor the call supplies it.
    assertTrue(PKIFactory.getInstance().getPKIModule(new DefaultPKIProfile(trust))
      .validateCertificate(new Date(), ee, null, null, TID).isCertificateValid());
  }

  /**
   * The store returns the user certificates of the subject only (not those of another subject
   * in the same entry); it is read-only, so it refuses to store, and the certificates to add go
   * to the next store.
   */
  @Test
  public void findsTheSubjectsCertificatesOnlyAndIsReadOnly() throws Exception {
    KeyPair keys = TestPKI.keyPair("EC");
    X509Certificate alice = TestPKI.cert("C=AT,O=Test,CN=Alice", keys.getPublic(),
      "C=AT,O=Test,CN=Alice", keys.getPrivate(), new Extension[0]);
    // Same key and CN but a different O, so this is another subject, stored below in Alice's
    // entry.
    X509Certificate otherAlice = TestPKI.cert("C=AT,O=Other,CN=Alice", keys.getPublic(),
      "C=AT,O=Other,CN=Alice", keys.getPrivate(), new Extension[0]);
    ldap_.add("cn=Alice,o=Test,c=AT", "userCertificate;binary", alice.toByteArray());
    ldap_.add("cn=Alice,o=Test,c=AT", "userCertificate;binary", otherAlice.toByteArray());
    PKIConfiguration config = config();
    // The first parameters of the configuration are the LDAP store's.
    CertStore store = CertStoreFactory.getInstance(
      config.getCertStoreConfiguration().getParameters()[0], TID);

    // Both certificates come back from the one entry, but only the one whose subject DN matches is
    // returned.
    assertArrayEquals(new X509Certificate[] {alice},
      store.getCertificates(new DefaultSubjectDNCertSelector(alice), TID));
    try {
      store.storeCertificate(alice, TID);
      fail();
    } catch (CertStoreException e) {
      // read-only
    }
    PKIFactory.getInstance().configure(config, TID);
    // The LDAP store is read-only, so the cert info store picks the memory store "cs-mem" for
    // writing.
    assertEquals("cs-mem",
      PKIFactory.getInstance().getCertInfoStore().getWriteableCertStore(TID).getUniqueID());
  }
}
