package iaik.pki.store.certstore;

/**
 * The configuration of all cert stores.
 */
public interface CertStoreConfiguration {

  /**
   * @return the parameters of each configured cert store
   */
  public CertStoreParameters[] getParameters();
}
