package iaik.pki.store.certstore.db;

import iaik.pki.store.certstore.CertStoreParameters;

/**
 * The parameters of a cert store in a database.
 */
public interface DBCertStoreParameters extends CertStoreParameters {

  /**
   * @return the JDBC URL of the database, with the credentials
   */
  public String getJDBCUrl();
}
