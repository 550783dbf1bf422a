/*
 * Builds chains from an end-entity certificate to a memory trust store holding the root. Each test
 * makes the intermediate CA reachable in a different way: through a cert store searched by the
 * CertInfoStore, through an HTTP caIssuers URI, or through an LDAP caIssuers URI. The last test
 * checks the chain count when no anchor is reached, when only one chain is wanted and when all
 * chains are wanted. The root and CA are built once, in makeCAs, before every test; each leaf gets
 * a fresh key.
 */
package iaik.pki.pathconstruction;

import static org.junit.Assert.assertEquals;

import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreFactory;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.test.TestLdap;
import iaik.pki.test.TestHttp;
import iaik.pki.test.TestPKI;
import iaik.x509.X509Certificate;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.junit.BeforeClass;
import org.junit.Test;


/**
 * Builds chains from an end-entity certificate to a trust anchor with the path constructor.
 */
public class PathConstructionTest {

  private static final TransactionId TID = new TransactionIdImpl("path");

  /**
   * The CA certificate names ROOT as its issuer and each leaf names CA, so issuer and subject
   * names match along the chain.
   */
  private static final String ROOT = "CN=Root,O=Test,C=AT";
  private static final String CA = "CN=CA,O=Test,C=AT";

  private static KeyPair rootKeys_;
  private static KeyPair caKeys_;
  private static X509Certificate root_;
  private static X509Certificate ca_;

  /**
   * The root is self-signed and the CA is signed with the root's key; neither carries any
   * extensions.
   */
  @BeforeClass
  public static void makeCAs() throws Exception {
    rootKeys_ = TestPKI.keyPair("EC");
    caKeys_ = TestPKI.keyPair("EC");
    root_ = TestPKI.cert(ROOT, rootKeys_.getPublic(), ROOT, rootKeys_.getPrivate(),
      new Extension[0]);
    ca_ = TestPKI.cert(CA, caKeys_.getPublic(), ROOT, rootKeys_.getPrivate(), new Extension[0]);
  }

  /**
   * Each test passes its own store id, from "path-1" to "path-5".
   */
  private static TrustStore trustStore(String id, X509Certificate anchor) throws Exception {
    TrustStore ts = TrustStoreFactory.getInstance(new DefaultTrustStoreProfile(id, "memory", null),
      TID);
    ts.addCertificate(anchor, TID);
    return ts;
  }

  /**
   * Every call draws a new key pair, so two calls give different certificates with the same
   * subject and issuer.
   */
  private static X509Certificate endEntity(Extension[] extensions) throws Exception {
    return TestPKI.cert("CN=EE,O=Test,C=AT", TestPKI.keyPair("EC").getPublic(), CA,
      caKeys_.getPrivate(), extensions);
  }

  /** The certificates of each chain found, leaf first. */
  private static List chains(ConstructionResult result) throws Exception {
    // Each chain comes as a list of CertInfo objects; this turns each into its certificate, so a
    // chain can be compared with a plain list.
    List chains = new ArrayList();
    for (Iterator iter = result.getChainIterator(); iter.hasNext();) {
      List certs = new ArrayList();
      for (Iterator it = ((List) iter.next()).iterator(); it.hasNext();) {
        certs.add(((CertInfo) it.next()).getCertificate(TID));
      }
      chains.add(certs);
    }
    return chains;
  }

  private static List list(X509Certificate[] certs) {
    List l = new ArrayList();
    for (int i = 0; i < certs.length; i++) {
      l.add(certs[i]);
    }
    return l;
  }

  /** The intermediate is found in a cert store the cert info store searches. */
  @Test
  public void buildsChainThroughCertStore() throws Exception {
    // The CA certificate lives only in this cert store, while the root is known to the
    // CertInfoStore only as a CertInfo.
    CertStore certStore = CertStoreFactory.getInstance(
      new GenericCertStoreParameters("path-memory", false, "memory"), TID);
    certStore.storeCertificate(ca_, TID);
    CertInfoStore infos = CertInfoStoreFactory.getInstance(new CertStore[] {certStore});
    infos.createCertInfo(root_, TID);
    X509Certificate ee = endEntity(new Extension[0]);

    // Here the flags are (false, true, false). The AIA tests below pass true first instead, which
    // is what lets them download the issuer.
    ConstructionResult result = PathConstructionFactory.getCertPathConstructor().constructCertPath(
      new DefaultConstructionParameters(infos.createCertInfo(ee, TID),
        trustStore("path-1", root_), false, true, false), TID);

    assertEquals(1, result.getChainsCount());
    assertEquals(list(new X509Certificate[] {ee, ca_, root_}), chains(result).get(0));
  }

  /** The intermediate is in no store: it is downloaded from the caIssuers URI of the leaf. */
  @Test
  public void buildsChainThroughAuthorityInfoAccess() throws Exception {
    // Serves the CA's DER encoding on a local HTTP server; the URL is then put into the leaf.
    TestHttp http = new TestHttp();
    http.serve("/ca.cer", ca_.toByteArray());
    try {
      String uri = http.url("/ca.cer");
      X509Certificate ee = endEntity(new Extension[] {TestPKI.ext(Extension.authorityInfoAccess,
        false, new AuthorityInformationAccess(new AccessDescription(
          AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier,
            uri))))});
      // The CertInfoStore has no cert stores, so the CA can only be found through the leaf's
      // caIssuers URI.
      CertInfoStore infos = CertInfoStoreFactory.getInstance(new CertStore[0]);
      infos.createCertInfo(root_, TID);

      ConstructionParameters params = new DefaultConstructionParameters(
        infos.createCertInfo(ee, TID), trustStore("path-2", root_), true, false, false);
      ConstructionResult result = PathConstructionFactory.getCertPathConstructor()
        .constructCertPath(params, TID);

      assertEquals(1, result.getChainsCount());
      assertEquals(list(new X509Certificate[] {ee, ca_, root_}), chains(result).get(0));
    } finally {
      // Stops the server even when an assertion fails.
      http.stop();
    }
  }

  /** The intermediate is downloaded from an ldap caIssuers URI of the leaf. */
  @Test
  public void buildsChainThroughAuthorityInfoAccessOverLdap() throws Exception {
    TestLdap ldap = new TestLdap();
    try {
      // The CA certificate is put in the entry's cACertificate;binary attribute, and the caIssuers
      // URI is built from the same DN and attribute.
      ldap.add("cn=CA,o=Test,c=AT", "cACertificate;binary", ca_.toByteArray());
      X509Certificate ee = endEntity(new Extension[] {TestPKI.ext(Extension.authorityInfoAccess,
        false, new AuthorityInformationAccess(new AccessDescription(
          AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier,
            ldap.url("cn=CA,o=Test,c=AT", "cACertificate;binary")))))});
      CertInfoStore infos = CertInfoStoreFactory.getInstance(new CertStore[0]);
      infos.createCertInfo(root_, TID);

      ConstructionResult result = PathConstructionFactory.getCertPathConstructor()
        .constructCertPath(new DefaultConstructionParameters(infos.createCertInfo(ee, TID),
          trustStore("path-5", root_), true, false, false), TID);

      assertEquals(list(new X509Certificate[] {ee, ca_, root_}), chains(result).get(0));
    } finally {
      ldap.stop();
    }
  }

  /** No chain when the issuers lead to no trust anchor; all chains or the first one. */
  @Test
  public void findsNoneFirstOrAllChains() throws Exception {
    // the CA certificate issued a second time, with the same name and key
    X509Certificate ca2 = TestPKI.cert(CA, caKeys_.getPublic(), ROOT, rootKeys_.getPrivate(),
      new Extension[0]);
    // The CertInfoStore knows the root, ca_ and ca2. Both CA certificates have the name and key
    // the leaf's issuer needs, so two paths lead to the root.
    CertInfoStore infos = CertInfoStoreFactory.getInstance(new CertStore[0]);
    infos.createCertInfo(root_, TID);
    infos.createCertInfo(ca_, TID);
    infos.createCertInfo(ca2, TID);
    CertInfo ee = infos.createCertInfo(endEntity(new Extension[0]), TID);
    CertPathConstructor constructor = PathConstructionFactory.getCertPathConstructor();

    // The only anchor is an unrelated leaf with its own key, so no chain is found, even with the
    // last flag set to true.
    assertEquals(0, constructor.constructCertPath(new DefaultConstructionParameters(ee,
      trustStore("path-3", endEntity(new Extension[0])), false, false,
      true), TID).getChainsCount());
    TrustStore ts = trustStore("path-4", root_);
    // With the last flag false only one of the two paths is returned; with it true, the next call
    // returns both.
    assertEquals(1, constructor.constructCertPath(
      new DefaultConstructionParameters(ee, ts, false, false, false), TID).getChainsCount());
    assertEquals(2, constructor.constructCertPath(
      new DefaultConstructionParameters(ee, ts, false, false, true), TID).getChainsCount());
  }
}
