/*
 * Creates the CRL table for PostgreSQL only when pg_class lists no relation of that name, leaving
 * all archive work to DataBaseArchive. The constructor passes true, so the base initialization
 * runs this check on each connect or reconnect, before its statements are prepared.
 */
package iaik.pki.store.revocation.archive.db;

import iaik.logging.TransactionId;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class PostgreSQLDBArchive extends DataBaseArchive {

  protected void createTables(Connection connection) throws SQLException {
    // First check if table exists
    StringBuffer temp = new StringBuffer();
    
    temp.append("select relname from pg_class where relname='").append(
        CRL_TABLE).append("'");
    
    PreparedStatement isTablePresent = connection.prepareStatement(temp.toString());

    boolean isTableCreation;
    try {
      // No row means the table is absent; an SQLException here propagates to initialize, which
      // drops the connection.
      isTableCreation = !isTablePresent.executeQuery().next();
    } finally {
      // Closes its result set as well.
      isTablePresent.close();
    }

    if (isTableCreation) {
      // Create the CRL table
      temp = new StringBuffer("CREATE TABLE ").append(CRL_TABLE).append(
          " ( " + CRL_URI_COLUMN + " TEXT NOT NULL, " + CRL_URI_HASH_COLUMN
              + " CHAR(40) NOT NULL, CRL_Date TIMESTAMP NOT NULL, "
              + "Crl bytea,");
      // Keyed on URI hash and date, matching the duplicate check that add performs before
      // inserting.
      temp.append(" PRIMARY KEY(").append(CRL_URI_HASH_COLUMN).append(
          ", CRL_Date))");
      Statement statement = connection.createStatement();
      try {
        statement.execute(temp.toString());
      } finally {
        statement.close();
      }
    }
  }

  /**
   * 
   * @param parameter Parameter for the database.
   */
  public PostgreSQLDBArchive(DataBaseArchiveParameter parameter, TransactionId id)
      throws DBArchiveException {
    super(parameter, true, id);
  }
}
