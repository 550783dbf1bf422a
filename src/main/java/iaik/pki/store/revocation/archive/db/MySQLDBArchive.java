/*
 * Creates the CRL table for MySQL, leaving connecting, storing and querying to DataBaseArchive.
 * The constructor passes true, so every base initialization, reconnects included, calls
 * createTables before preparing statements, and IF NOT EXISTS keeps those repeats harmless.
 */
package iaik.pki.store.revocation.archive.db;

import iaik.logging.TransactionId;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class MySQLDBArchive extends DataBaseArchive {

  protected void createTables(Connection connection) throws SQLException {
    Statement statement = connection.createStatement();

    // Create the CRL table if not existing.
    StringBuffer temp = new StringBuffer("CREATE TABLE  IF NOT EXISTS ").append(CRL_TABLE).append(
        " ( " + CRL_URI_COLUMN + " TEXT NOT NULL, " + CRL_URI_HASH_COLUMN
            + " CHAR(40) NOT NULL, CRL_Date TIMESTAMP(14) NOT NULL, Crl"
            + " BLOB,");
    // Keyed on URI hash and date, so a duplicate pair fails to insert; add checks for such a pair
    // first.
    temp.append(" PRIMARY KEY(").append(CRL_URI_HASH_COLUMN).append(
        ", CRL_Date))");
    try {
      statement.execute(temp.toString());
    } finally {
      statement.close();
    }
  }

  /**
   * 
   * @param parameter Parameter for the database.
   */
  public MySQLDBArchive(DataBaseArchiveParameter parameter, TransactionId id)
      throws DBArchiveException {
    super(parameter, true, id);
  }
}
