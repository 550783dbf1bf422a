package iaik.pki.store;

import iaik.pki.store.certstore.db.DBCertStoreParameters;
import iaik.pki.store.revocation.archive.db.DataBaseArchiveParameter;

/**
 * The parameters of a database, as a cert store or as the revocation archive.
 */
public class DefaultDataBaseParameters
  implements DBCertStoreParameters, DataBaseArchiveParameter {

  /**
   * The type of a cert store in a database.
   */
  public static final String DATABASE = "database";

  /**
   * The id of the store.
   */
  protected String id_;

  /**
   * The JDBC URL, with the credentials.
   */
  protected String jdbcUrl_;

  /**
   * Whether nothing can be stored.
   */
  protected boolean readOnly_;

  /**
   * Creates the parameters from a JDBC URL.
   *
   * @param id the id of the store
   * @param jdbcUrl the JDBC URL, with the credentials
   * @param readOnly whether nothing can be stored
   */
  public DefaultDataBaseParameters(String id, String jdbcUrl, boolean readOnly) {
    id_ = id;
    jdbcUrl_ = jdbcUrl;
    readOnly_ = readOnly;
  }

  /**
   * Creates the parameters from the parts of the JDBC URL
   * <code>jdbc:&lt;dbType&gt;://&lt;host&gt;:&lt;port&gt;/&lt;dbName&gt;?user=&lt;user&gt;&amp;password=&lt;password&gt;</code>.
   *
   * @param id the id of the store
   * @param dbType the database type, e.g. "mysql", "postgresql" or "mckoi"
   * @param host the host of the database server
   * @param port the port of the database server
   * @param dbName the name of the database
   * @param user the user name
   * @param password the password
   * @param readOnly whether nothing can be stored
   */
  public DefaultDataBaseParameters(String id, String dbType, String host, int port,
    String dbName, String user, String password, boolean readOnly) {
    this(id, "jdbc:" + dbType + "://" + host + ":" + port + "/" + dbName + "?user=" + user
      + "&password=" + password, readOnly);
  }

  public String getJDBCUrl() {
    return jdbcUrl_;
  }

  /**
   * @return {@link #DATABASE}
   */
  public String getType() {
    return DATABASE;
  }

  public boolean isReadOnly() {
    return readOnly_;
  }

  public String getId() {
    return id_;
  }
}
