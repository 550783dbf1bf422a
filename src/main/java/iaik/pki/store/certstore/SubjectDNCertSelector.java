package iaik.pki.store.certstore;

import iaik.asn1.structures.Name;

/**
 * Selects certificates by their subject DN.
 */
public interface SubjectDNCertSelector extends CertSelector {

  /**
   * @return the subject DN of the certificates to select
   */
  public Name getSubjectDN();
}
