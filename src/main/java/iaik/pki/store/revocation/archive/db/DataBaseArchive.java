package iaik.pki.store.revocation.archive.db;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.revocation.archive.Archive;
import iaik.pki.store.revocation.archive.ArchiveException;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores CRLs in one table, keyed by the SHA-1 hash of the distribution point and the CRL date.
 * The connection is opened lazily and reopened whenever a call finds it null or closed. Error
 * codes are the class name plus a numeric suffix.
 */
public class DataBaseArchive implements Archive {

  /**
   * Create needed Tables.
   */
  protected boolean createTables_ = false;

  /**
   * Prepared Statement to send ROLLBACK.
   */
  protected PreparedStatement rollback_;

  /**
   * Check if a given (DISTRIBUTION_POINT, CRL_DATE) pair is already in DB.
   * Prepared statement to send the query to the database
   */
  protected PreparedStatement isAlreadyInDB_;

  /**
   * Add an entry for the CRL Table.
   */
  protected PreparedStatement insertCRLURITable_;

  /**
   * Get all known Distribution Points.
   */
  protected PreparedStatement getDistributionPoints_;

  /**
   * Get all CRLs from a specific DP.
   */
  protected PreparedStatement getCRL_;

  /**
   * Delete old CRLs.
   */
  protected PreparedStatement deleteOldCRLs_;

  /**
   * Create CRL_URI mapping table. (Hash -> URI)
   */
  protected PreparedStatement createCRLURITable_;

  /**
   * Creates / alters tables for CRL
   */
  protected PreparedStatement createCRLTable_;

  /**
   * Prepared Statement to send COMMIT.
   */
  protected PreparedStatement commit_;

  /**
   * Prepared Statement to send BEGIN.
   */
  protected PreparedStatement begin_;

  /**
   * Add a Distribution point to the list of urls.
   */
  protected PreparedStatement addDistributionPoint_;

  /**
   * Database connection used by the archive.
   */
  protected Connection dbConnection_;

  /**
   * Parameters for the database archive.
   */
  protected DataBaseArchiveParameter params_;

  /**
   * logger
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Currently supported revocation types that can be inserted.
   */
  protected static final Set SUPPORTED_TYPES = new HashSet(Arrays
      .asList(new String[] { "crl" }));

  /**
   * These column names must match the tables created by the subclasses, since they are used
   * unquoted in the SQL.
   */
  protected static final String CRL_CRL_COLUMN = "crl";

  protected static final String CRL_DATE_COLUMN = "crl_date";

  protected static final String CRL_URI_HASH_COLUMN = "uri_hash";

  protected static final String CRL_URI_COLUMN = "uri";

  protected static final String CRL_TABLE = "crl_table";

  /**
   * Generate a hash of the given URI.
   * 
   * @param uri
   * @return The computed hash.
   * @throws NoSuchAlgorithmException
   *           The message digest class cannot be found.
   */
  protected String hashURI(String uri) throws NoSuchAlgorithmException {
    // SHA-1 yields 20 bytes; the subclass tables keep the result in a CHAR(40) column.
    MessageDigest digest = MessageDigest.getInstance("SHA1");
    // getBytes() uses the platform default charset, so a URI with non-ASCII characters can hash
    // differently under another default.
    byte[] hash = digest.digest(uri.getBytes());
    return Util.toString(hash, "");
  }

  /**
   * Some DB need special tables to be created.
   * 
   * @throws SQLException
   */
  protected void createTables(Connection connection) throws SQLException {
    // Override if necessary.
  }

  protected static final String PROPERTIES = "iaik/pki/store/revocation/archive/db/DataBaseArchive.properties";

  /**
   * Returns the newest CRL for the point whose date lies between minTime and maxTime, both
   * inclusive, or null if none does. Both dates must be non-null.
   */
  public synchronized InputStream get(String type, String distributionPoint,
      Date maxTime, Date minTime, TransactionId id) throws ArchiveException {
    if (!isConnected()) {
      initialize(id);
    }

    if (type.equals("crl")) {
      try {
        getCRL_.setString(1, distributionPoint);
        getCRL_.setTimestamp(2, new Timestamp(minTime.getTime()));
        getCRL_.setTimestamp(3, new Timestamp(maxTime.getTime()));
        log_.debug(id, getCRL_, null);
        ResultSet results = getCRL_.executeQuery();

        // Only the first row is read; the descending date order makes it the newest one.
        if (!results.next())
          return null;
        // Read whole, since the next query on the shared statement closes this result set.
        return new ByteArrayInputStream(results.getBytes(CRL_CRL_COLUMN));

      } catch (SQLException ex) {
        // Dropping the connection makes the next call reconnect and prepare all statements again.
        dropConnection();
        throw new ArchiveException(
            "Error while executing Get-DistributionPoints-Query", ex, getClass()
                .getName()
                + ":1");
      }
    } else
      throw new ArchiveException("Unknown Revocation Source type.", null,
          getClass().getName() + ":0");
  }

  /**
   * Removes CRLs of every distribution point dated strictly before olderThan.
   */
  public synchronized void deleteOldArchiveEntries(String revocationType,
      Date olderThan, TransactionId id) throws ArchiveException {
    if (!isConnected()) {
      initialize(id);
    }

    if (revocationType.equals("crl")) {
      try {
        deleteOldCRLs_.setTimestamp(1, new Timestamp(olderThan.getTime()));
        log_.debug(id, deleteOldCRLs_.toString(), null);
        deleteOldCRLs_.execute();
      } catch (SQLException ex) {
        dropConnection();
        throw new ArchiveException(
            "Error while executing Delete-Old-DistributionPoints-Query", ex,
            getClass().getName() + ":1");
      }
    } else
      throw new ArchiveException("Unknown Revocation Source type.", null,
          getClass().getName() + ":0");

  }

  /**
   * A (distribution point, date) pair that is already stored is skipped without error, so adding
   * the same CRL twice leaves one row. revocationData must not be null.
   */
  public synchronized void add(String type, String distributionPoint,
      byte[] revocationData, Date time, Collection intermediateCerts,
      TransactionId id) throws ArchiveException {
    if (type == null)
      throw new NullPointerException("Argument \"type\" must not be null.");
    if (distributionPoint == null)
      throw new NullPointerException(
          "Argument \"distributionPoint\" must not be null.");
    if (time == null)
      throw new NullPointerException("Time must not be null");
    
    if (!isConnected()) {
      initialize(id);
    }

    if (type.equals("crl")) {
      try {
        isAlreadyInDB_.setString(1, distributionPoint);
        isAlreadyInDB_.setTimestamp(2, new Timestamp(time.getTime()));
        ResultSet results = isAlreadyInDB_.executeQuery();
        if (results.next()) {
          log_.debug(id, "Record (" + distributionPoint + ", " + time.toString()
                  + ") already in DB", null);
          return;
        }

        addDistributionPoint_.setString(1, distributionPoint);
        // Positional values follow the column order of the created tables: uri, hash, date, data.
        addDistributionPoint_.setString(2, hashURI(distributionPoint));
        addDistributionPoint_.setTimestamp(3, new Timestamp(time.getTime()));
        ByteArrayInputStream bais = new ByteArrayInputStream(revocationData);
        // For a ByteArrayInputStream, available() is the full array length, here the CRL size in
        // bytes.
        addDistributionPoint_.setBinaryStream(4, bais, bais.available());

        log_.debug(id, addDistributionPoint_.toString(), null);
        addDistributionPoint_.execute();
      } catch (SQLException ex) {
        dropConnection();
        throw new ArchiveException(
            "Error while executing Add-Distribution-Point Query", ex, getClass()
                .getName()
                + ":2");
      } catch (NoSuchAlgorithmException ex) {
        // The connection is kept here, since a missing digest algorithm is not a connection
        // problem.
        throw new ArchiveException(
            "Error while executing Add-Distribution-Point Query", ex, getClass()
                .getName()
                + ":2");
      }
    } else
      throw new ArchiveException("Unknown Revocation Source Type", null,
          getClass().getName() + ":3");
  }

  /**
   * Only "crl" is accepted by get, add, deleteOldArchiveEntries and getDistributionPoints; any
   * other type raises an ArchiveException.
   */
  public Set getSupportedRevocationTypes() {
    return SUPPORTED_TYPES;
  }

  public synchronized Set getDistributionPoints(String revocationType,
      TransactionId id) throws ArchiveException {
    if (!isConnected()) {
      initialize(id);
    }
    if (revocationType.equals("crl")) {
      try {
        log_.debug(id, getDistributionPoints_.toString(), null);
        ResultSet results = getDistributionPoints_.executeQuery();
        Set crldps = new HashSet();
        // A point stored with several CRL dates appears once, because the result is a Set.
        while (results.next())
          crldps.add(results.getString(CRL_URI_COLUMN));

        return crldps;
      } catch (SQLException ex) {
        dropConnection();
        throw new ArchiveException(
            "Error while executing Get-DistributionPoints-Query", ex, getClass()
                .getName()
                + ":1");
      }
    } else
      throw new ArchiveException("Unknown Revocation Source type.", null,
          getClass().getName() + ":0");
  }

  public String getArchiveType() {
    return "database";
  }

  /**
   * Initialize the Object Store. This creates a connection to the server, if
   * not already present and creates table and prepared statements.
   */
  protected void initialize(TransactionId id) throws DBArchiveException {
    // An open connection returns early and keeps the existing prepared statements. Only a new
    // connection gets the table check and the statements set up again.
    try {
      if (dbConnection_ == null) {
        // Database connection not yet established
        dbConnection_ = DriverManager.getConnection(params_.getJDBCUrl());
      } else {
        try {
          if (dbConnection_.isClosed()) {
            // Database connection is closed!
            dbConnection_ = DriverManager.getConnection(params_.getJDBCUrl());
          } else {
            // Database connection still valid.
            return;
          }
        } catch (SQLException ex) {
          // No more connected probably...
          dbConnection_ = DriverManager.getConnection(params_.getJDBCUrl());
        }
      }
    } catch (Exception ex) {
      // Any failure here, such as a missing driver or a bad URL, leaves the connection null, so
      // the next call retries.
      log_.debug(id, "Error while initializing database archive.", ex);
      dbConnection_ = null;
      throw new DBArchiveException("Error while initializing database archive.",
          ex, getClass().getName() + ":5");
    }

    try {
      // Only subclasses passing createTables=true create the table; otherwise it must already
      // exist.
      if (createTables_)
        createTables(dbConnection_);

      dbConnection_.createStatement().close();

      dbConnection_.createStatement().close();

      // Prepare queries
      begin_ = dbConnection_.prepareStatement("BEGIN;");

      StringBuffer temp = null;

      // * Get all stored DPs.
      temp = new StringBuffer("SELECT ").append(CRL_URI_COLUMN).append(
          " FROM ").append(CRL_TABLE);
      getDistributionPoints_ = dbConnection_.prepareStatement(temp.toString());

      // * Add a DP to the store.
      temp = new StringBuffer("INSERT INTO ").append(CRL_TABLE).append(
          " VALUES ( ? , ? , ? , ? ) ");
      addDistributionPoint_ = dbConnection_.prepareStatement(temp.toString());

      // * Check if (uri, date) is already in DB
      temp = new StringBuffer("SELECT ").append(CRL_URI_COLUMN).append(
          " FROM ").append(CRL_TABLE).append(" WHERE ").append(CRL_URI_COLUMN)
          .append("= ? AND ").append(CRL_DATE_COLUMN).append("= ? ");
      isAlreadyInDB_ = dbConnection_.prepareStatement(temp.toString());

      // * Get a crl.
      temp = new StringBuffer("SELECT ").append(CRL_CRL_COLUMN).append(
          " FROM ").append(CRL_TABLE).append(" WHERE ").append(CRL_URI_COLUMN)
          .append("= ? AND ").append(CRL_DATE_COLUMN).append(">= ? AND ")
          .append(CRL_DATE_COLUMN).append("<= ? ORDER BY ").append(
              CRL_DATE_COLUMN).append(" DESC");

      getCRL_ = dbConnection_.prepareStatement(temp.toString());

      // * Delete some entries from the database
      temp = new StringBuffer("DELETE FROM ").append(CRL_TABLE).append(
          " WHERE ").append(CRL_DATE_COLUMN).append("< ?");
      // The strict "<" keeps CRLs dated exactly at the cutoff.
      deleteOldCRLs_ = dbConnection_.prepareStatement(temp.toString());

    } catch (SQLException ex) {
      log_
          .error(id, "Cannot set up database connection", ex);
      // With the connection null, a partly prepared set of statements is never used; the next call
      // starts over.
      dropConnection();
      throw new DBArchiveException("Cannot set up database connection", ex,
          getClass().getName() + ":11");
    }
  }

  /**
   * Closes the connection, if any, and drops it, so the next call connects anew.
   */
  protected void dropConnection() {
    try {
      if (dbConnection_ != null) {
        dbConnection_.close();
      }
    } catch (SQLException ex) {
      // Nothing left to release.
    }
    dbConnection_ = null;
  }

  /**
   * If we had any sort of timeout of the connection, re-connect. Connection is
   * considered valid if dbConnection_ != null and dbConnection_ is not closed.
   */
  protected boolean isConnected() {
    // A failing isClosed() is treated as disconnected.
    if (dbConnection_ != null) {
      try {
        return !dbConnection_.isClosed();
      } catch (SQLException e) {
        dbConnection_ = null;
        return false;
      }
    }
    return false;
  }

  /**
   * Construction of the database object store.
   * 
   * @param parameter
   *          Parameter to initialize database connection.
   * @param createTables
   *          Whether the needed tables are created on initialization.
   */
  protected DataBaseArchive(DataBaseArchiveParameter parameter,
      boolean createTables, TransactionId id) throws DBArchiveException {
    if (parameter == null)
      throw new NullPointerException("Parameters mustn't be null");

    createTables_ = createTables;
    params_ = parameter;

    // A failed first connection is not fatal, because every public data call reconnects on demand.
    try {
      initialize(id);
    } catch (DBArchiveException ex) {
      // We will try again at the next transaction!
    }
  }

  /**
   * Construction of the database object store.
   * 
   * @param parameter
   *          Parameter to initialize database connection.
   */
  public DataBaseArchive(DataBaseArchiveParameter parameter, TransactionId id)
      throws DBArchiveException {
    if (parameter == null)
      throw new NullPointerException("Parameters mustn't be null");

    // This constructor leaves createTables_ false, so the table must already exist.
    params_ = parameter;

    try {
      initialize(id);
    } catch (DBArchiveException ex) {
      // We will try again at the next transaction!
    }
  }

}
