/*
 * Checks the memory cert store through the factory. An X509CertSelector matches a certificate only
 * when subject, issuer, serial number and mail address all match. Removing one of two certificates
 * with the same subject keeps the other. A selector without a subject DN, and an unknown store
 * type, make the store or the factory throw CertStoreException.
 */
package iaik.pki.store.certstore.memory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iaik.asn1.structures.Name;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.DefaultSubjectDNCertSelector;
import iaik.pki.store.certstore.selector.X509CertSelector;
import iaik.pki.test.TestPKI;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

import org.junit.Test;

public class MemoryCertStoreTest {

  /** Also shows that X509CertSelector's setters set the subject DN the store and matches read. */
  @Test
  public void storesFindsAndRemovesCertificates() throws Exception {
    TestPKI.Entity ca = TestPKI.rootCA("Memory CA");
    // The mail address is mixed case here and lower case in the selector, yet it matches below.
    X509Certificate ee = TestPKI.endEntity(ca, "Alice", "Alice@Example.ORG").cert_;
    CertStore store = CertStoreFactory.getInstance(
      new GenericCertStoreParameters("mem", false, "memory"), null);
    store.storeCertificate(ca.cert_, null);
    store.storeCertificate(ee, null);

    X509CertSelector selector = new X509CertSelector();
    // getSubjectDN returns a Principal; the cast gives the Name the setter takes.
    selector.setSubjectDN((Name) ee.getSubjectDN());
    selector.setIssuer((Name) ca.cert_.getSubjectDN());
    selector.setSerialNumber(ee.getSerialNumber());
    selector.setMailAdress("alice@example.org");
    assertArrayEquals(new X509Certificate[] { ee }, store.getCertificates(selector, null));
    // A serial number one higher than the certificate's fails the match though all other criteria
    // still agree.
    selector.setSerialNumber(ee.getSerialNumber().add(BigInteger.ONE));
    assertEquals(0, store.getCertificates(selector, null).length);
    selector.setSerialNumber(ee.getSerialNumber());
    // With the serial restored, a different mail address alone fails the match.
    selector.setMailAdress("bob@example.org");
    assertEquals(0, store.getCertificates(selector, null).length);

    // removing one of two certificates with the same subject keeps the other
    X509Certificate sameSubject = TestPKI.endEntity(ca, "Alice", "Alice@Example.ORG").cert_;
    store.storeCertificate(sameSubject, null);
    DefaultSubjectDNCertSelector bySubject = new DefaultSubjectDNCertSelector(ee);
    // Both certificates for "Alice" share the subject DN, so the subject selector finds two.
    assertEquals(2, store.getCertificates(bySubject, null).length);
    assertTrue(((MemoryCertStore) store).removeCertificate(ee, null));
    assertArrayEquals(new X509Certificate[] { sameSubject },
      store.getCertificates(bySubject, null));
    assertTrue(((MemoryCertStore) store).removeCertificate(sameSubject, null));
    assertEquals(0, store.getCertificates(bySubject, null).length);
    // Removing the end entities left the CA, which has its own subject DN.
    assertEquals(1, store.getCertificates(new DefaultSubjectDNCertSelector(ca.cert_), null).length);
  }

  /** A selector without a subject DN can't search the store. */
  @Test(expected = CertStoreException.class)
  public void selectorWithoutSubject() throws Exception {
    CertStore store = CertStoreFactory.getInstance(
      new GenericCertStoreParameters("mem", false, "memory"), null);
    X509CertSelector bySerial = new X509CertSelector();
    bySerial.setSerialNumber(BigInteger.ONE);
    // Only the serial number is set, so there is no subject DN to search by, and the call throws.
    store.getCertificates(bySerial, null);
  }

  @Test(expected = CertStoreException.class)
  public void factoryRejectsUnknownType() throws Exception {
    // "nosuchtype" names no known store type, so the factory throws.
    CertStoreFactory.getInstance(new GenericCertStoreParameters("x", false, "nosuchtype"), null);
  }
}
