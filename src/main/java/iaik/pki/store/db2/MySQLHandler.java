/*
 * Creates the certificate store schema on MySQL from the shared table and column names. It builds
 * the same four tables, keys and foreign keys as the McKoi handler, but stores the certificate as
 * BLOB and the email address as TEXT. IF NOT EXISTS keeps repeat calls from failing on tables
 * already present.
 */
package iaik.pki.store.db2;

import iaik.logging.TransactionId;

import java.sql.SQLException;
import java.sql.Statement;

/*
 * @class MySQLHandler
 * 
 * class implements MySQL specific stuff for the DB2Store
 */
public class MySQLHandler extends DefaultDB2Handler {

    public MySQLHandler(String jdbcUrl, TransactionId transactionId) {
        super(jdbcUrl, transactionId);
    }

    /**
     * creates the required tables, if they do not already exists
     * 
     * @throws SQLException
     */
    protected void createTables(TransactionId transactionId) throws SQLException {
        // The returned connection is not used; the dbConnection_ field that this call sets is
        // checked next.
        getDBConnection(transactionId);
        if (dbConnection_ == null) {
            // hide the password contained in the url
            log_.error(transactionId, "Cannot establish database connection to: "
                    + String.valueOf(jdbcUrl_).replaceAll("password=[^&]*", "password=***"), null);
            // Without a connection no table is created and nothing is thrown, so the failure shows
            // only in the log.
            return;
        }
        StringBuffer sql = null;
        Statement stmt = dbConnection_.createStatement();
        // certs comes first because subject_dn, email and trust each declare a foreign key on its
        // cert_hash.
        sql = new StringBuffer("CREATE TABLE IF NOT EXISTS  ");
        sql.append(TABLE_NAMES[0]);
        sql.append(" (");
        sql.append(COLUMN_NAMES[0][0]);
        sql.append(" CHAR(40) NOT NULL PRIMARY KEY, ");
        sql.append(COLUMN_NAMES[0][1]);
        sql.append(" BLOB NOT NULL, ");
        sql.append(COLUMN_NAMES[0][2]);
        sql.append(" TIMESTAMP NOT NULL)");
        stmt.execute(sql.toString());

        sql = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
        sql.append(TABLE_NAMES[1]);
        sql.append(" ( ");
        sql.append(COLUMN_NAMES[1][0]);
        sql.append(" CHAR(40) NOT NULL, ");
        sql.append(COLUMN_NAMES[1][1]);
        sql.append(" CHAR(40) NOT NULL, FOREIGN KEY (");
        sql.append(COLUMN_NAMES[1][1]);
        sql.append(") REFERENCES ");
        sql.append(TABLE_NAMES[0]);
        sql.append(" ( ");
        sql.append(COLUMN_NAMES[0][0]);
        // The composite key (subject_dn_hash, cert_hash) allows several certificates per DN hash
        // while rejecting duplicate pairs.
        sql.append(" ), PRIMARY KEY ( ");
        sql.append(COLUMN_NAMES[1][0]);
        sql.append(" , ");
        sql.append(COLUMN_NAMES[1][1]);
        sql.append(" ))");
        stmt.execute(sql.toString());

        sql = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
        sql.append(TABLE_NAMES[2]);
        sql.append(" ( ");
        sql.append(COLUMN_NAMES[2][0]);
        sql.append(" CHAR(40) NOT NULL, ");
        sql.append(COLUMN_NAMES[2][1]);
        sql.append(" TEXT NOT NULL, ");
        sql.append(COLUMN_NAMES[2][2]);
        sql.append(" CHAR(40) NOT NULL, FOREIGN KEY (");
        sql.append(COLUMN_NAMES[2][2]);
        sql.append(") REFERENCES ");
        sql.append(TABLE_NAMES[0]);
        sql.append(" ( ");
        sql.append(COLUMN_NAMES[0][0]);
        // The key is (email_hash, cert_hash), so the TEXT column holding the address stays outside
        // the key.
        sql.append(" ), PRIMARY KEY ( ");
        sql.append(COLUMN_NAMES[2][0]);
        sql.append(" , ");
        sql.append(COLUMN_NAMES[2][2]);
        sql.append(" ))");
        stmt.execute(sql.toString());

        sql = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
        sql.append(TABLE_NAMES[3]);
        sql.append(" ( ");
        sql.append(COLUMN_NAMES[3][0]);
        sql.append(" CHAR(40) NOT NULL, ");
        sql.append(COLUMN_NAMES[3][1]);
        sql.append(" INTEGER NOT NULL, ");
        sql.append(" FOREIGN KEY (");
        sql.append(COLUMN_NAMES[3][0]);
        sql.append(") REFERENCES ");
        sql.append(TABLE_NAMES[0]);
        sql.append(" ( ");
        sql.append(COLUMN_NAMES[0][0]);
        sql.append(" ) , ");
        // The key (cert_hash, trust_profile_id) lets one certificate appear under several trust
        // profiles, each at most once.
        sql.append(" PRIMARY KEY ( ");
        sql.append(COLUMN_NAMES[3][0]);
        sql.append(" , ");
        sql.append(COLUMN_NAMES[3][1]);
        sql.append(" ))");
        stmt.execute(sql.toString());
        stmt.close();
    }

}
