package iaik.pki.store.utils;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Provides functionality for creating and verifying connection to the 
 * backend's based database.
 * 
 */
public class DBConnectionHandler {

    /**
     * The JDBC connection.
     */
    protected Connection dbConnection_;
    
    /**
     * The JDBC Url.
     */
    protected String jdbcUrl_;
    
    protected boolean createDB_ = false;
    
    protected MessageDigest md_;

    protected static Log log_ = LogFactory.getLog("pki");
    
    /**
     * Creates the backend tables.
     * 
     * @param transactionId
     *            the id for log correlation
     * 
     * @throws SQLException
     *             if something goes wrong in the database
     */
    protected void createTables(TransactionId transactionId)
            throws SQLException {
        
        log_.info(transactionId,"Using default all in one db class, make sure the required " +
          "tables exist",null);        
    }

    
    /**
     * Opens a connection only when none is open, then lets createTables run on it. Any failure is
     * logged, the stored connection is cleared and null is returned instead of an exception, so
     * callers must check for null.
     */
    public Connection getDBConnection(TransactionId transactionId)
    {
        try
        {
          log_.debug(transactionId,"Getting connection",null);
          if (!isConnected()) {                      
             this.dbConnection_= DriverManager.getConnection (jdbcUrl_);
             log_.debug(transactionId, new StringBuffer("Creating tables").append(this.isConnected()).toString(), null);
             // Runs after every fresh connect, so an override of createTables is called again on
             // each reconnect and must tolerate tables that already exist.
             createTables(transactionId);
          }
        } catch (Exception e) {
             log_.warn(transactionId,"Could not establish database connection",e);
             dbConnection_=null;
             return null;
        }
        
        return dbConnection_;
    }
   

    /**
     * Will create the required database tables to hold the store information.
     * 
     * @throws PKIException
     *             if creating the tables fails with an SQLException.
     * 
     */
    public void initialize(TransactionId transactionId) throws PKIException {
       
       log_.debug(transactionId,new 
          StringBuffer("Do Initializing DB at ").append(jdbcUrl_).toString(),null);
             
       try {
             log_.debug(transactionId, 
                        new StringBuffer("Is connected: ")
                              .append(this.isConnected()).toString(), null);
             // getDBConnection already calls createTables on a fresh connect, and the step below
             // calls it again, so an override can run twice in one initialize.
             if (!isConnected()) {          
                dbConnection_=getDBConnection(transactionId);             
             }                
             log_.debug(transactionId,"Ok, connected.",null);
         } catch (Exception e) {
             log_.warn(transactionId,"Could not establish database connection",e);
             // A failed connect does not throw from here; getDBConnection reports it by returning
             // null.
             dbConnection_=null;
             return;
         }
     
         try {
             log_.debug(transactionId,"Creating tables",null);             
             createTables(transactionId);
         } catch (SQLException e) {
             // Dropping the connection makes isConnected false, so the next getDBConnection
             // reconnects.
             dbConnection_=null;
             throw new PKIException("Database init exception", e, getClass().getName() + ":0");
         }
    }

    /**
     * Returns true, if the database connection is established and not closed.
     * 
     * @return a flag indicating whether this DB connection is established.
     */
    public boolean isConnected() {
        // Null, closed, or an SQLException from isClosed all count as not connected.
        if (this.dbConnection_ == null) {
            return false;
        }

        try {
            return !this.dbConnection_.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * @param jdbcUrl The url to the Database
     * @param transactionId the transaction id for correlating log messages 
     */    
    public DBConnectionHandler(String jdbcUrl, TransactionId transactionId)
    {
        // Rejecting null here means DriverManager is never handed a null URL later.
        if (jdbcUrl==null)
        {
            throw new NullPointerException("jdbc url must not be null");
        }        
        jdbcUrl_ = jdbcUrl;
    }
}
