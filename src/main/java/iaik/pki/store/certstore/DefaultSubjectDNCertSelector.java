package iaik.pki.store.certstore;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.utils.X500Normalizer;
import iaik.x509.X509Certificate;

/**
 * Selects the certificates with a given subject DN.
 */
public class DefaultSubjectDNCertSelector implements SubjectDNCertSelector {

  /**
   * The subject DN of the certificates to select; null selects all.
   */
  protected Name subjectDN_;

  /**
   * Creates a selector without a subject DN.
   */
  public DefaultSubjectDNCertSelector() {
  }

  /**
   * Creates a selector for the given subject DN.
   *
   * @param subjectDN the subject DN
   */
  public DefaultSubjectDNCertSelector(Name subjectDN) {
    subjectDN_ = subjectDN;
  }

  /**
   * Creates a selector for the subject DN of the given certificate.
   *
   * @param cert the certificate
   */
  public DefaultSubjectDNCertSelector(X509Certificate cert) {
    subjectDN_ = (Name) cert.getSubjectDN();
  }

  public Name getSubjectDN() {
    return subjectDN_;
  }

  /**
   * Selects the certificates whose subject DN equals the one of this selector after
   * normalization.
   */
  public boolean matches(X509Certificate cert, TransactionId transactionId)
    throws CertStoreException {
    return subjectDN_ == null || X500Normalizer.getDefault().equals(subjectDN_, cert.getSubjectDN());
  }
}
