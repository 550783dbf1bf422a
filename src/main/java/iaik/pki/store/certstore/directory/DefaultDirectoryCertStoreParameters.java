package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.CertStoreParameters;

/**
 * The parameters of a cert store in a folder of the file system.
 */
public class DefaultDirectoryCertStoreParameters implements CertStoreParameters {

  /**
   * The type of a cert store in a folder.
   */
  public static final String DIRECTORY = "directory";

  /**
   * The id of the store.
   */
  protected String id_;

  /**
   * The folder of the store.
   */
  protected String rootDir_;

  /**
   * Whether the folder is made if it does not exist.
   */
  protected boolean createNew_;

  /**
   * Whether nothing can be stored.
   */
  protected boolean readOnly_;

  /**
   * Creates the parameters.
   *
   * @param id the id of the store
   * @param rootDir the folder of the store
   * @param createNew whether the folder is made if it does not exist
   * @param readOnly whether nothing can be stored
   */
  public DefaultDirectoryCertStoreParameters(String id, String rootDir, boolean createNew,
    boolean readOnly) {
    id_ = id;
    rootDir_ = rootDir;
    createNew_ = createNew;
    readOnly_ = readOnly;
  }

  /**
   * @return the folder of the store
   */
  public String getRootDir() {
    return rootDir_;
  }

  /**
   * @return whether the folder is made if it does not exist
   */
  public boolean isCreateNew() {
    return createNew_;
  }

  /**
   * @return {@link #DIRECTORY}
   */
  public String getType() {
    return DIRECTORY;
  }

  public boolean isReadOnly() {
    return readOnly_;
  }

  public String getId() {
    return id_;
  }
}
