package iaik.pki.store.certstore.email.db;

import com.brabetix.runtime.ReflectionLookup;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.db.DBCertStoreException;
import iaik.pki.store.certstore.db.DBCertStoreParameters;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Certificate store backed by a MySQL database. The tables are created if they do not exist yet.
 */
public class MySQLDBCertStore extends DBCertStore implements CertStore {

  /**
   * Table descriptions.
   */
  protected final static String[][] TYPES = {
      {"Subject_DN CHAR(40)",
       "Cert_ID CHAR(40) PRIMARY KEY, INDEX(Subject_DN)"},

      {"Cert_ID CHAR(40) PRIMARY KEY", "DER_Certificate BLOB"},

      {"Subject_DN CHAR(40)", "Cert_ID CHAR(40) PRIMARY KEY"}};

  /**
   * The property key holding the JDBC driver class name.
   */
  protected final static String DRIVER_NAME = "JDBC_MYSQL_DRIVER";

  /**
   * The properties file holding the JDBC driver class name.
   */
  public final static String PROPERTIES = "iaik/pki/store/certstore/"
      + "db/DBCertStore.properties";

  static {
    // A missing properties file or an unloadable driver is only logged. The class still
    // initializes, and the failure surfaces later when getConnection is called.
    Properties props = new Properties();

    // The class loader of this class is used to find the properties resource.
    ClassLoader classLoader = MySQLDBCertStore.class.getClassLoader();

    InputStream in = classLoader.getResourceAsStream(PROPERTIES);

    if (in == null) {
      // don't get properties
      log_.fatal(null, "Can't load DBCertStore.properties", null);
    }
    else {
      try {
        props.load(in);
        // load the driver
        ReflectionLookup.loadClass(props.getProperty(DRIVER_NAME));
      }
      catch (Exception ex) {
        log_.fatal(null, "Can't load jdbc driver", ex);
      }
      finally {
        try {
          in.close();
        }
        catch (IOException ex) {
          // nothing left to release
        }
      }
    }
  }

  /*
   * This method creates tables using the MySQL syntax.
   */
  protected void createTables(Connection newConnection) throws SQLException {
    if (newConnection == null) {
      throw new NullPointerException("Connection must not be null");
    }

    Statement stmt = newConnection.createStatement();

    StringBuffer buff;
    // TYPES[i] describes TABLES[i], so both arrays must keep the same order. For i = 1 this builds
    // "CREATE TABLE IF NOT EXISTS certificates (Cert_ID CHAR(40) PRIMARY KEY, DER_Certificate
    // BLOB)".
    for (int i = 0; i < TABLES.length; i++) {
      buff = new StringBuffer();

      // Existing tables are kept, so this can run on every reconnect.
      buff.append("CREATE TABLE IF NOT EXISTS ");

      buff.append(TABLES[i]);
      buff.append(" (");

      for (int j = 0; j < TYPES[i].length; j++) {
        buff.append(TYPES[i][j]);
        // A separator is added between column definitions but not after the last one.
        if (j < (TYPES[i].length - 1)) {
          buff.append(", ");
        }
      }

      buff.append(")");

      stmt.execute(buff.toString());
    }
    stmt.close();
  }

  /**
   * Constructor.
   * 
   * @param params
   *          the parameters for this CertStore.
   * @param transactionId
   *          the transaction id used for logging.
   * @see iaik.pki.store.certstore.AbstractCertStore
   */
  public MySQLDBCertStore(DBCertStoreParameters params, TransactionId transactionId)
                                                                                    throws DBCertStoreException {
    super(params, transactionId);

    createDB_ = true;
  }
}
