package iaik.pki.pathconstruction;

import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.truststore.TrustStore;

/**
 * Parameters for the construction of certification paths.
 *
 */
public interface ConstructionParameters {
  /**
   * Gives information whether the authority info access should be used during certification path building.
   *
   * @return true if authority info access should be used.
   */
  public boolean useAuthorityInfoAccess();

  /**
   * Returns the credentials to be verified.
   *
   * @return the credentials to be verified.
   */
  public CertInfo getEECertificate();

  /**
   * Gets the possibility to search the configured cert stores while building certification paths.
   *
   * @return true if a search in cert stores must be done.
   */
  public boolean searchCertStores();

  /**
   * Gets the possibility to construct all possible certification paths.
   *
   * @return true if all certification paths must be constructed.
   */
  public boolean constructAllChains();


  /**
   * Gets the trust store.
   *
   * @return the trust store.
   */
  public TrustStore getTrustStore();
}
