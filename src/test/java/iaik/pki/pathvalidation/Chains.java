package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.DefaultPKIProfile;
import iaik.pki.revocation.CertificateStatusCheckerFactory;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreFactory;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.test.TestPKI;
import iaik.x509.X509Certificate;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;

/**
 * Chains for the validation tests: an EC root "CN=Root,O=Test,C=AT" (the trust anchor) and a
 * CA "CN=CA,O=Test,C=AT" below it, and the validator that checks them.
 */
class Chains {

  static final TransactionId TID = new TransactionIdImpl("validation");

  static final String ROOT = "CN=Root,O=Test,C=AT";
  static final String CA = "CN=CA,O=Test,C=AT";

  static KeyPair rootKeys_;
  static KeyPair caKeys_;
  static KeyPair eeKeys_;
  static X509Certificate root_;
  static X509Certificate ca_;

  static {
    try {
      rootKeys_ = TestPKI.keyPair("EC");
      caKeys_ = TestPKI.keyPair("EC");
      eeKeys_ = TestPKI.keyPair("EC");
      root_ = TestPKI.cert(ROOT, rootKeys_.getPublic(), ROOT, rootKeys_.getPrivate(),
        new Extension[] {ca(-1)});
      ca_ = ca(CA, caKeys_, new Extension[0]);
    } catch (Exception e) {
      throw new IllegalStateException(e.toString());
    }
  }

  /**
   * @param pathLen the path length constraint, -1 for none
   * @return a critical basic constraints extension of a CA
   */
  static Extension ca(int pathLen) throws Exception {
    return TestPKI.ext(Extension.basicConstraints, true,
      pathLen < 0 ? new BasicConstraints(true) : new BasicConstraints(pathLen));
  }

  /**
   * @return a CA certificate issued by the root: basic constraints of a CA, key usage
   *   keyCertSign and the given extensions
   */
  static X509Certificate ca(String subject, KeyPair keys, Extension[] extensions)
    throws Exception {
    Extension[] all = new Extension[extensions.length + 2];
    all[0] = ca(-1);
    all[1] = TestPKI.ext(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign));
    System.arraycopy(extensions, 0, all, 2, extensions.length);
    return TestPKI.cert(subject, keys.getPublic(), ROOT, rootKeys_.getPrivate(), all);
  }

  /**
   * @return an end-entity certificate issued by the CA
   */
  static X509Certificate ee(String subject, Extension[] extensions) throws Exception {
    return TestPKI.cert(subject, eeKeys_.getPublic(), CA, caKeys_.getPrivate(), extensions);
  }

  /**
   * @param certs the certificates, leaf first, trust anchor last
   * @return the chain as validators take it: the leaf's info, then the issuers' CertIssuers
   */
  static List chain(X509Certificate[] certs) throws Exception {
    CertInfoStore store = CertInfoStoreFactory.getInstance(new CertStore[0]);
    List chain = new ArrayList();
    chain.add(store.createCertInfo(certs[0], TID));
    for (int i = 1; i < certs.length; i++) {
      chain.add(store.createCertIssuer(store.createCertInfo(certs[i], TID), 0, TID));
    }
    return chain;
  }

  /**
   * Makes a validator with ValidationFactory, configured as PKIFactory configures it: revocation
   * is checked with CRLs (then OCSP), downloaded over http.
   */
  static Validator validator(DefaultPKIProfile profile, String chainingMode) throws Exception {
    DefaultPKIConfiguration config = new DefaultPKIConfiguration(new CertStoreParameters[0]);
    config.setChainingMode(chainingMode);
    RevocationFactory.getInstance(TID).configure(config, null, 10000, TID);
    CertificateStatusCheckerFactory.getInstance().configure(config,
      RevocationFactory.getInstance(TID).getRevocationSourceStore());
    ValidationFactory.getInstance().configure(config, CertificateStatusCheckerFactory.getInstance(),
      TID);
    return ValidationFactory.getInstance().getValidator(profile, TID);
  }

  /**
   * Validates the certificates now in "pkix" mode.
   */
  static ValidationResult validate(DefaultPKIProfile profile, X509Certificate[] certs)
    throws Exception {
    return validator(profile, "pkix").validateChain(chain(certs), new Date(), null, profile,
      null, TID);
  }

  /**
   * Validates the certificates now in "pkix" mode with the default profile.
   */
  static ValidationResult validate(X509Certificate[] certs) throws Exception {
    return validate(new DefaultPKIProfile(null), certs);
  }
}
