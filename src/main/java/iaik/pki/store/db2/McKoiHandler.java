/*
 * Connects to a McKoi database and creates the certificate store schema there. getDBConnection
 * splits the JDBC URL into a bare URL plus the user and password taken from its query string, so
 * they can be passed as separate arguments. If any of these three parts is missing, it connects
 * with the whole URL instead. createTables gets a connection that way, then creates the certs
 * table followed by the subject_dn, email and trust tables, each tied to certs by cert_hash.
 */
package iaik.pki.store.db2;

import iaik.logging.TransactionId;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/*
 * @class McKoiHandler
 * 
 * class implements McKoi specific stuff for the DB2Store
 */
public class McKoiHandler extends DefaultDB2Handler {

    public McKoiHandler(String jdbcUrl, TransactionId transactionId) {
        super(jdbcUrl, transactionId);
        log_.debug(transactionId, "Initializing McKoiHandler", null);
    }

    /**
     * Obtain a database connection. Gives back a previously created connection on the database if
     * available, else creates a new connection. Overwritten for McKoi to pass user and password
     * contained in the url separately.
     * 
     * @return the database connection, or null if it cannot be established
     */
    public Connection getDBConnection(TransactionId transactionId) {
        try {
            // An open connection is reused as is, so the URL is parsed and a connection opened
            // only when none exists.
            if (!isConnected()) {
                String jdbcDriverUser = null;
                String jdbcDriverPassword = null;
                String url = null;

                // Everything before the first '?' is the bare URL; with no '?' url stays null,
                // which forces the whole-URL fallback below.
                int qMarkPos = jdbcUrl_.indexOf('?');
                if (qMarkPos > 0) {
                    url = jdbcUrl_.substring(0, qMarkPos);
                }

                // The user runs from just after the 5-character "user=" to the next '&' or to the
                // end; for "...?user=a&password=b" it is "a", and the same rule with the
                // 9-character "password=" gives "b".
                int userPos = jdbcUrl_.indexOf("user=");
                if (userPos > 0) {
                    String user = jdbcUrl_.substring(userPos);
                    int andPos = user.indexOf('&');
                    if (andPos > 0) {
                        jdbcDriverUser = user.substring(5, andPos);
                    } else {
                        jdbcDriverUser = user.substring(5);
                    }
                }

                int passPos = jdbcUrl_.indexOf("password=");
                if (passPos > 0) {
                    String password = jdbcUrl_.substring(passPos);
                    int andPos = password.indexOf('&');
                    if (andPos > 0) {
                        jdbcDriverPassword = password.substring(9, andPos);
                    } else {
                        jdbcDriverPassword = password.substring(9);
                    }
                }
                // The split form is used only when the bare URL, the user and the password were
                // all found.
                if ((jdbcDriverUser != null) && (jdbcDriverPassword != null) && (url != null)) {
                    dbConnection_ = DriverManager.getConnection(url, jdbcDriverUser,
                            jdbcDriverPassword);
                } else {
                    dbConnection_ = DriverManager.getConnection(jdbcUrl_);
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and leaves dbConnection_ null, so callers get null back
            // instead of an exception.
            log_.warn(transactionId, "Could not establish database connection", ex);
            dbConnection_ = null;
        }
        return dbConnection_;
    }

    /**
     * creates the required tables, if they do not already exists
     * 
     * @throws SQLException
     */
    protected void createTables(TransactionId transactionId) throws SQLException {
        log_.debug(transactionId, "Creating McKoi Tables", null);
        // The returned connection is ignored here; the dbConnection_ field it sets is checked
        // instead.
        getDBConnection(transactionId);
        if (dbConnection_ == null) {
            // hide the password contained in the url
            log_.error(transactionId, "Cannot establish database connection to: "
                    + String.valueOf(jdbcUrl_).replaceAll("password=[^&]*", "password=***"), null);
            // Returns without creating any table and without throwing, so a missing connection
            // shows up only in the log.
            return;
        }
        StringBuffer sql = null;
        Statement stmt = dbConnection_.createStatement();

        // certs has to be created first, because the other three tables reference its cert_hash as
        // a foreign key; IF NOT EXISTS lets repeat calls pass over tables already present.
        sql = new StringBuffer("CREATE TABLE IF NOT EXISTS  ");
        sql.append(TABLE_NAMES[0]);
        sql.append(" (");
        sql.append(COLUMN_NAMES[0][0]);
        sql.append(" CHAR(40) NOT NULL PRIMARY KEY, ");
        sql.append(COLUMN_NAMES[0][1]);
        sql.append(" LONGVARBINARY NOT NULL, ");
        sql.append(COLUMN_NAMES[0][2]);
        sql.append(" TIMESTAMP NOT NULL)");
        stmt.execute(sql.toString());

        sql = new StringBuffer("CREATE TABLE IF NOT EXISTS ");
        sql.append(TABLE_NAMES[1]);
        sql.append(" ( ");
        sql.append(COLUMN_NAMES[1][0]);
        sql.append(" CHAR(40) NOT NULL, ");
        sql.append(COLUMN_NAMES[1][1]);
        // The composite key (subject_dn_hash, cert_hash) lets one DN hash map to several
        // certificates, but stores each pair only once.
        sql.append(" CHAR(40) NOT NULL, FOREIGN KEY (");
        sql.append(COLUMN_NAMES[1][1]);
        sql.append(") REFERENCES ");
        sql.append(TABLE_NAMES[0]);
        sql.append(" ( ");
        sql.append(COLUMN_NAMES[0][0]);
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
        sql.append(" CLOB NOT NULL, ");
        sql.append(COLUMN_NAMES[2][2]);
        sql.append(" CHAR(40) NOT NULL, FOREIGN KEY (");
        sql.append(COLUMN_NAMES[2][2]);
        sql.append(") REFERENCES ");
        sql.append(TABLE_NAMES[0]);
        sql.append(" ( ");
        sql.append(COLUMN_NAMES[0][0]);
        // The key is (email_hash, cert_hash); the email text itself is not part of it.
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
        // The key (cert_hash, trust_profile_id) allows one certificate under several trust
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
