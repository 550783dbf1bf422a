package iaik.pki.store.certinfo;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.DefaultSubjectDNCertSelector;
import iaik.x509.X509Certificate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Knows the certificates it made infos for, as long as memory allows, and finds issuers among
 * them and in its cert stores. Its infos are issuer links too (status 0), so every element of a
 * chain, the leaf included, is both a CertInfo and a CertIssuer, as the chain validator needs.
 */
class DefaultCertInfoStore implements CertInfoStore {

  /**
   * The log.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * The cert stores searched for issuers.
   */
  protected CertStore[] certStores_;

  /**
   * The infos by certificate; an entry goes when its certificate is no longer available.
   */
  protected Map infos_ = new WeakHashMap();

  DefaultCertInfoStore(CertStore[] certStores) {
    certStores_ = certStores;
  }

  public synchronized CertInfo createCertInfo(X509Certificate cert, TransactionId transactionId)
    throws CertInfoStoreException {
    DefaultCertInfo info = (DefaultCertInfo) infos_.get(cert);
    if (info == null) {
      info = new DefaultCertIssuer(new DefaultCertInfo(this, cert), 0);
      infos_.put(cert, info);
    }
    return info;
  }

  public CertIssuer createCertIssuer(CertInfo issuer, int status, TransactionId transactionId) {
    return new DefaultCertIssuer((DefaultCertInfo) issuer, status);
  }

  public CertStore getWriteableCertStore(TransactionId transactionId) {
    for (int i = 0; i < certStores_.length; i++) {
      if (!certStores_[i].isReadOnly()) {
        return certStores_[i];
      }
    }
    return null;
  }

  /**
   * Returns the known infos whose subject is the issuer of the given certificate, after
   * searching the cert stores for such certificates if asked to.
   */
  synchronized List findIssuers(X509Certificate cert, boolean searchCertStores,
    TransactionId transactionId) {
    if (searchCertStores) {
      DefaultSubjectDNCertSelector selector = new DefaultSubjectDNCertSelector(
        (iaik.asn1.structures.Name) cert.getIssuerDN());
      for (int i = 0; i < certStores_.length; i++) {
        try {
          X509Certificate[] found = certStores_[i].getCertificates(selector, transactionId);
          for (int j = 0; j < found.length; j++) {
            createCertInfo(found[j], transactionId);
          }
        } catch (CertStoreException e) {
          log_.warn(transactionId, "Cannot search cert store " + certStores_[i].getUniqueID(), e);
        } catch (CertInfoStoreException e) {
          log_.warn(transactionId, "Cannot keep issuer certificate", e);
        }
      }
    }
    byte[] issuer = DefaultCertInfo.normalize(cert.getIssuerDN());
    List issuers = new ArrayList();
    for (Iterator iter = infos_.values().iterator(); iter.hasNext();) {
      DefaultCertInfo info = (DefaultCertInfo) iter.next();
      if (Arrays.equals(issuer, info.subject_)) {
        issuers.add(info);
      }
    }
    return issuers;
  }
}
