package iaik.pki.pathconstruction;

import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.truststore.TrustStore;

/**
 * The parameters for the construction of certification paths, as given.
 */
public class DefaultConstructionParameters implements ConstructionParameters {

  /**
   * The end-entity certificate.
   */
  protected CertInfo eeCertificate_;

  /**
   * The trust store.
   */
  protected TrustStore trustStore_;

  /**
   * Whether authority info access is used.
   */
  protected boolean useAuthorityInfoAccess_;

  /**
   * Whether the cert stores are searched.
   */
  protected boolean searchCertStores_;

  /**
   * Whether all paths are constructed.
   */
  protected boolean constructAllChains_;

  /**
   * Creates the parameters.
   *
   * @param eeCertificate the end-entity certificate
   * @param trustStore the trust store
   * @param useAuthorityInfoAccess whether authority info access is used
   * @param searchCertStores whether the cert stores are searched
   * @param constructAllChains whether all paths are constructed, not only the first
   */
  public DefaultConstructionParameters(CertInfo eeCertificate, TrustStore trustStore,
    boolean useAuthorityInfoAccess, boolean searchCertStores, boolean constructAllChains) {
    eeCertificate_ = eeCertificate;
    trustStore_ = trustStore;
    useAuthorityInfoAccess_ = useAuthorityInfoAccess;
    searchCertStores_ = searchCertStores;
    constructAllChains_ = constructAllChains;
  }

  public boolean useAuthorityInfoAccess() {
    return useAuthorityInfoAccess_;
  }

  public CertInfo getEECertificate() {
    return eeCertificate_;
  }

  public boolean searchCertStores() {
    return searchCertStores_;
  }

  public boolean constructAllChains() {
    return constructAllChains_;
  }

  public TrustStore getTrustStore() {
    return trustStore_;
  }
}
