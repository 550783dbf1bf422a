package iaik.pki.store.revocation.archive.db;

import iaik.pki.store.revocation.archive.ArchiveParameter;

/**
 * The parameters of an archive in a database.
 */
public interface DataBaseArchiveParameter extends ArchiveParameter {

  /**
   * @return the JDBC URL of the database, with the credentials
   */
  public String getJDBCUrl();
}
