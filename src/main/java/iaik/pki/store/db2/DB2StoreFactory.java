package iaik.pki.store.db2;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.DBTypeParser;

import java.util.Hashtable;

/**
 * Factory, which produces DB2Store objects.
 * 
 */
public class DB2StoreFactory {

    /**
     * the singleton instance of this factory class ...
     */
    protected static DB2StoreFactory instance_;

    /**
     * Stores all db2store objects managed by this factory
     */
    protected Hashtable db2Stores_ = new Hashtable();

    /**
     * the frameworks logging object
     */
    protected static Log log_ = LogFactory.getLog("pki");

    /**
     * Order matters: getDB2Store tests indices 0, 1 and 2 to pick the McKoi, PostgreSQL and MySQL
     * handlers, so reordering changes which handler a URL gets.
     */
    protected static final String[] IMPLEMENTED_DB_TYPES = new String[]{ "MCKOI", "POSTGRESQL",
            "MYSQL"};

    /**
     * Creates a new DB2Store object or returns an already created object for the given
     * JDBC URL.
     * 
     * @param jdbcUrl
     *            the JDBC URL
     * @return the store
     * @throws DB2StoreException
     *             on error
     */
    protected synchronized DB2Store getDB2Store(String jdbcUrl, TransactionId transactionId)
            throws DB2StoreException {
        DB2Store newStore = null;
        DefaultDB2Handler handler = null;
        // Stores are keyed by the exact parameter string, so URLs that differ only in parameter
        // order or letter case get separate stores.
        if (db2Stores_.containsKey(jdbcUrl)) {
            // hide the password contained in the url
            log_.debug(transactionId, "returning already created db2 store object for: "
                    + jdbcUrl.replaceAll("password=[^&]*", "password=***"), null);
            return (DB2Store) db2Stores_.get(jdbcUrl);
        }
        log_.info(transactionId, "Creating new db2 store object for: "
                + jdbcUrl.replaceAll("password=[^&]*", "password=***"), null);
        String dbType = DBTypeParser.parseJDBCUrl(jdbcUrl);
        if (IMPLEMENTED_DB_TYPES[0].equalsIgnoreCase(dbType)) {
            log_.info(transactionId, "Found mckoi database url", null);
            new McKoiHandler(jdbcUrl, transactionId);
            handler = new McKoiHandler(jdbcUrl, transactionId);
        } else if (IMPLEMENTED_DB_TYPES[1].equalsIgnoreCase(dbType)) {
            log_.info(transactionId, "Found postgresql database url", null);
            handler = new PostgreSQLHandler(jdbcUrl, transactionId);
        } else if (IMPLEMENTED_DB_TYPES[2].equalsIgnoreCase(dbType)) {
            log_.info(transactionId, "Found mysql database url", null);
            handler = new MySQLHandler(jdbcUrl, transactionId);
        } else {
            log_.error(transactionId, "Unsupported database type: " + dbType
                    + " make sure the required tables already exist", null);
            handler = new DefaultDB2Handler(jdbcUrl, transactionId);
        }
        newStore = new DB2Store(handler, transactionId);
        // Cached only after handler and store were built, so if construction throws nothing is
        // stored and the next call retries.
        db2Stores_.put(jdbcUrl, newStore);
        return newStore;
    }

    /**
     * Returns the instance of this factory class.
     * 
     * @param jdbcUrl
     *            the JDBC URL, used to define the properties of the store object, produced by the
     *            factory
     * @return the DB2Store object
     * @throws DB2StoreException
     *             if the store object cannot be created
     */
    public static DB2Store getInstance(String jdbcUrl, TransactionId transactionId)
            throws DB2StoreException {
        // Checked before the singleton is touched, so a null argument never creates the factory.
        if (jdbcUrl == null) {
            throw new NullPointerException("Argument \"params\" must not be null.");
        }

        if (instance_ == null) {
            // Second null test under the lock, so of several first callers only one constructs the
            // factory.
            synchronized (DB2StoreFactory.class) {
                if (instance_ == null) {
                    instance_ = new DB2StoreFactory();
                }
            }
        }
        return instance_.getDB2Store(jdbcUrl, transactionId);
    }

    /**
     * This method should not be used normally. It only allows to overwrite the factory whose
     * instance is produced by getInstance. If the old factory had already created some stores, they
     * are not affected.
     * 
     * @param factory
     *            the new factory to be set
     */
    public synchronized void setDB2StoreFactory(DB2StoreFactory factory) {
        if (factory == null) {
            throw new NullPointerException("factory must not be set to null");
        }
        instance_ = factory;
    }

    protected DB2StoreFactory() {
    }

}
