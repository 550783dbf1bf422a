package iaik.pki;

import iaik.pki.store.certstore.CertStoreParameters;

/**
 * The parameters of a cert store of any type.
 */
public class GenericCertStoreParameters implements CertStoreParameters {

  /**
   * The id of the store.
   */
  protected String id_;

  /**
   * Whether nothing can be stored.
   */
  protected boolean readOnly_;

  /**
   * The type of the store, e.g. "memory".
   */
  protected String type_;

  /**
   * Creates the parameters.
   *
   * @param id the id of the store
   * @param readOnly whether nothing can be stored
   * @param type the type of the store, e.g. "memory"
   */
  public GenericCertStoreParameters(String id, boolean readOnly, String type) {
    id_ = id;
    readOnly_ = readOnly;
    type_ = type;
  }

  public String getType() {
    return type_;
  }

  public boolean isReadOnly() {
    return readOnly_;
  }

  public String getId() {
    return id_;
  }
}
