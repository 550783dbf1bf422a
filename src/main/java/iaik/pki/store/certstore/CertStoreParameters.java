package iaik.pki.store.certstore;

/**
 * The parameters a {@link CertStore} is created with.
 */
public interface CertStoreParameters {

  /**
   * @return the type of the store
   */
  public String getType();

  /**
   * @return true if nothing can be stored in the store
   */
  public boolean isReadOnly();

  /**
   * @return the id of the store
   */
  public String getId();
}
