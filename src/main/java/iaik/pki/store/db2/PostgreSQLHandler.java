/*
 * Creates the four store tables in a PostgreSQL database, each only when pg_class lists no
 * relation of that name yet, so repeated calls leave existing tables untouched. Table 0 holds a
 * 40-character key, binary data and a timestamp. Tables 1 to 3 each reference that key through a
 * foreign key, so table 0 has to be created first. The connection, table and column names, and
 * logger come from the parent handler; getDBConnection must set dbConnection_ before anything
 * runs.
 */
package iaik.pki.store.db2;

import iaik.logging.TransactionId;

import java.sql.SQLException;
import java.sql.Statement;

public class PostgreSQLHandler extends DefaultDB2Handler {
  protected void createTables (TransactionId transactionId) throws SQLException {
    // getDBConnection is expected to fill dbConnection_; if it stays null, no SQL runs and only an
    // error naming jdbcUrl_ is logged.
    getDBConnection(transactionId);
    if (dbConnection_ != null) {
      Statement statement = dbConnection_.createStatement();

      // Each check appends a table name and the closing quote; an empty result set means no such
      // relation exists, so its CREATE TABLE runs.
      String query = "select relname from pg_class where relname='";

      // each table is only created if pg_class does not list it yet
      if (!statement.executeQuery(query+TABLE_NAMES[0]+"'").next()) {
        log_.info(transactionId,"Creating new table: "+TABLE_NAMES[0],null);
        StringBuffer buffer = new StringBuffer("CREATE TABLE ");
         
        buffer.append(TABLE_NAMES[0]);
        buffer.append(" (");
        buffer.append(COLUMN_NAMES[0][0]);
        // This key is the column that tables 1, 2 and 3 reference, which is why table 0 is checked
        // and created first.
        buffer.append(" CHAR(40) NOT NULL PRIMARY KEY, ");
        buffer.append(COLUMN_NAMES[0][1]);
        buffer.append(" BYTEA NOT NULL, ");
        buffer.append(COLUMN_NAMES[0][2]);
        buffer.append(" TIMESTAMP(6) NOT NULL)");

        statement.execute(buffer.toString());
      } else
        log_.debug(transactionId,"Table "+TABLE_NAMES[0]+" already existing",null);

      // The primary key spans both columns, so one table-0 key can appear with many values of the
      // first column.
      if (!statement.executeQuery(query+TABLE_NAMES[1]+"'").next()) {
        log_.info(transactionId,"Creating new table: "+TABLE_NAMES[1],null);
        StringBuffer buffer = new StringBuffer("CREATE TABLE ");
         
        buffer.append(TABLE_NAMES[1]);
        buffer.append(" ( ");
        buffer.append(COLUMN_NAMES[1][0]);
        buffer.append(" CHAR(40) NOT NULL, ");
        buffer.append(COLUMN_NAMES[1][1]);
        buffer.append(" CHAR(40) NOT NULL REFERENCES ");
        buffer.append(TABLE_NAMES[0]);
        buffer.append(" ( ");
        buffer.append(COLUMN_NAMES[0][0]);
        buffer.append(" ), PRIMARY KEY ( ");
        buffer.append(COLUMN_NAMES[1][0]);
        buffer.append(" , ");
        buffer.append(COLUMN_NAMES[1][1]);
        buffer.append(" ))");
        statement.execute(buffer.toString());

        // The index on the first column is created only together with the table, so an existing
        // table 1 keeps whatever indexes it already has.
        StringBuffer indexBuffer = new StringBuffer();
        indexBuffer.append("CREATE INDEX Subject_DN_Index on ");
        indexBuffer.append(TABLE_NAMES[1]);
        indexBuffer.append(" (");
        indexBuffer.append(COLUMN_NAMES[1][0]);
        indexBuffer.append(")");
        statement.execute(indexBuffer.toString());
      } else
        log_.debug(transactionId,"Table "+TABLE_NAMES[1]+" already existing",null);

      // The TEXT column is not part of the key; the key pairs the first column with the reference
      // to table 0.
      if (!statement.executeQuery(query+TABLE_NAMES[2]+"'").next()) {
        log_.info(transactionId,"Creating new table: "+TABLE_NAMES[2],null);
        StringBuffer buffer = new StringBuffer("CREATE TABLE ");
         
        buffer.append(TABLE_NAMES[2]);
        buffer.append(" ( ");
        buffer.append(COLUMN_NAMES[2][0]);
        buffer.append(" CHAR(40) NOT NULL, ");
        buffer.append(COLUMN_NAMES[2][1]);
        buffer.append(" TEXT NOT NULL, ");
        buffer.append(COLUMN_NAMES[2][2]);
        buffer.append(" CHAR(40) NOT NULL REFERENCES ");
        buffer.append(TABLE_NAMES[0]);
        buffer.append(" ( ");
        buffer.append(COLUMN_NAMES[0][0]);
        buffer.append(" ), PRIMARY KEY ( ");
        buffer.append(COLUMN_NAMES[2][0]);
        buffer.append(" , ");
        buffer.append(COLUMN_NAMES[2][2]);
        buffer.append(" ))");

        statement.execute(buffer.toString());
      } else
        log_.debug(transactionId,"Table "+TABLE_NAMES[2]+" already existing",null);
         
      if (!statement.executeQuery(query+TABLE_NAMES[3]+"'").next()) {
        log_.info(transactionId,"Creating new table: "+TABLE_NAMES[3],null);
        StringBuffer buffer = new StringBuffer("CREATE TABLE ");
         
        buffer.append(TABLE_NAMES[3]); 
        buffer.append(" ( ");
        buffer.append(COLUMN_NAMES[3][0]);
        buffer.append(" CHAR(40) NOT NULL REFERENCES ");
        buffer.append(TABLE_NAMES[0]);
        buffer.append(" ( ");
        buffer.append(COLUMN_NAMES[0][0]);
        buffer.append(" ) , ");
        buffer.append(COLUMN_NAMES[3][1]);
        // The integer column together with the table-0 reference forms the key, so one key can
        // have several integer entries.
        buffer.append(" INTEGER NOT NULL, ");
        buffer.append(" PRIMARY KEY ( ");
        buffer.append(COLUMN_NAMES[3][0]);
        buffer.append(" , ");
        buffer.append(COLUMN_NAMES[3][1]);
        buffer.append(" ))");

        statement.execute(buffer.toString());
      } else
        log_.debug(transactionId,"Table "+TABLE_NAMES[3]+" already existing",null);
      statement.close();
    } else {
      log_.error(transactionId,"Cannot establish database connection to: "+jdbcUrl_,null);
    }
  }

  /**
   * Hands the JDBC URL and transaction id to DefaultDB2Handler, which is assumed to keep the URL
   * as jdbcUrl_ for later connections.
   */
  public PostgreSQLHandler (String jdbcUrl, TransactionId id) {
    super(jdbcUrl,id);
  }
}
