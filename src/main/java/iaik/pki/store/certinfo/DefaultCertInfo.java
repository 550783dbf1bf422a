package iaik.pki.store.certinfo;

import iaik.logging.TransactionId;
import iaik.pki.utils.X500Normalizer;
import iaik.x509.X509Certificate;

import java.lang.ref.SoftReference;
import java.security.Principal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The info of a certificate. It holds the certificate only as long as memory allows, and keeps
 * the links to the issuers found so far, with their status.
 */
class DefaultCertInfo implements CertInfo {

  /**
   * The store this info belongs to.
   */
  protected DefaultCertInfoStore store_;

  /**
   * The certificate.
   */
  protected SoftReference cert_;

  /**
   * The SHA-1 fingerprint of the certificate: it identifies the info.
   */
  protected byte[] fingerprint_;

  /**
   * The normalized subject DN.
   */
  protected byte[] subject_;

  /**
   * Whether subject and issuer DN are the same.
   */
  protected boolean selfIssued_;

  /**
   * The links to the issuers found so far, by their info.
   */
  protected Map issuers_;

  DefaultCertInfo(DefaultCertInfoStore store, X509Certificate cert) {
    store_ = store;
    cert_ = new SoftReference(cert);
    fingerprint_ = cert.getFingerprintSHA();
    subject_ = normalize(cert.getSubjectDN());
    selfIssued_ = Arrays.equals(subject_, normalize(cert.getIssuerDN()));
    issuers_ = new HashMap();
  }

  /**
   * Makes an info that shares certificate and issuer links with the given one.
   */
  DefaultCertInfo(DefaultCertInfo info) {
    store_ = info.store_;
    cert_ = info.cert_;
    fingerprint_ = info.fingerprint_;
    subject_ = info.subject_;
    selfIssued_ = info.selfIssued_;
    issuers_ = info.issuers_;
  }

  static byte[] normalize(Principal name) {
    return X500Normalizer.getDefault().getNormalized(name);
  }

  public X509Certificate getCertificate(TransactionId transactionId)
    throws CertInfoStoreException {
    X509Certificate cert = (X509Certificate) cert_.get();
    if (cert == null) {
      throw new CertInfoStoreException("Certificate no longer available.", null,
        "DefaultCertInfo:1");
    }
    return cert;
  }

  public CertInfoStore getCertInfoStore() {
    return store_;
  }

  public CertIssuer[] getIssuers(TransactionId transactionId, boolean searchCertStores) {
    X509Certificate cert = (X509Certificate) cert_.get();
    if (cert == null) {
      return new CertIssuer[0];
    }
    List found = store_.findIssuers(cert, searchCertStores, transactionId);
    synchronized (issuers_) {
      CertIssuer[] result = new CertIssuer[found.size()];
      int i = 0;
      for (Iterator iter = found.iterator(); iter.hasNext(); i++) {
        DefaultCertInfo info = (DefaultCertInfo) iter.next();
        result[i] = (CertIssuer) issuers_.get(info);
        if (result[i] == null) {
          result[i] = new DefaultCertIssuer(info, 0);
          issuers_.put(info, result[i]);
        }
      }
      return result;
    }
  }

  public boolean isSelfIssued() {
    return selfIssued_;
  }

  /**
   * Infos and issuer links are equal if their certificates are.
   */
  public boolean equals(Object obj) {
    return (obj instanceof DefaultCertInfo)
      && Arrays.equals(fingerprint_, ((DefaultCertInfo) obj).fingerprint_);
  }

  public int hashCode() {
    return Arrays.hashCode(fingerprint_);
  }
}
