package iaik.pki.store.certstore.email.db;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.PKIRuntimeException;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertSelector;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.SubjectDNCertSelector;
import iaik.pki.store.certstore.db.DBCertStoreException;
import iaik.pki.store.certstore.db.DBCertStoreParameters;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Certificates are keyed by a hash of their SHA fingerprint. dn_table maps a hashed subject DN to
 * that key, and the certificates table holds the DER bytes. Every SQL failure clears isConnected_,
 * so the next call goes through initialize again.
 */
public class DBCertStore extends AbstractCertStore {

  // tables:
  // 0: "dn_table"; 1: "certificates"; 2: "email_table"
  /**
   * Statement used to delete Certificate table entry.
   */
  protected PreparedStatement deleteCertificateTableEntry_;

  /**
   * Statement used to delete EMail table entry.
   */
  protected PreparedStatement deleteEmailTableEntry_;

  /**
   * Statement used to delete DN table entry.
   */
  protected PreparedStatement deleteDNTableEntry_;

  /**
   * Statement used to select a Certificate.
   */
  protected PreparedStatement selectCertificates_;

  /**
   * Statement used to select EMAIL table.
   */
  protected PreparedStatement selectEmailTable_;

  /**
   * Statement used to select DN table.
   */
  protected PreparedStatement selectDNTable_;

  /**
   * Statement to check whether the certificate is already in DB.
   */
  protected PreparedStatement alreadyInDB_;

  /**
   * Statement used to store certificates into DB.
   */
  protected PreparedStatement insertCertificates_;

  /**
   * Statement used to store email entries into DB.
   */
  protected PreparedStatement insertEmailTable_;

  /**
   * Statement used to store dn in DB.
   */
  protected PreparedStatement insertDNTable_;

  /**
   * Statement to commit changes.
   */
  protected PreparedStatement commit_;

  /**
   * Statement to begin transactions.
   */
  protected PreparedStatement begin_;

  /**
   * Statement to roll back transactions.
   */
  protected PreparedStatement rollback_;

  /**
   * The jdbc connection.
   */
  protected Connection dbConnection_;

  /**
   * Flags whether this store is connected to DB.
   */
  protected boolean isConnected_ = false;

  /**
   * Flags whether this store is read-only.
   */
  protected boolean isReadOnly_;

  /**
   * The parameters used to initialize this store.
   */
  protected DBCertStoreParameters params_;

  /**
   * Flags whether to create the DB.
   */
  protected boolean createDB_;

  /**
   * For hashing.
   */
  protected MessageDigest md_;

  /**
   * The properties file.
   */
  public final static String PROPERTIES = "iaik/pki/store/certstore/"
      + "db/DBCertStore.properties";

  /**
   * The table names.
   */
  protected final static String[] TABLES = {"dn_table", "certificates",
      "email_table"};

  /**
   * Removes the specified certificate from the cert store. Returns true iff the certificate was
   * removed, false if we didn't store this certificate.
   * 
   * @throws CertStoreException
   */
  protected boolean removeCertificate(X509Certificate cert, TransactionId transactionId)
                                                                                        throws CertStoreException {
    // Connects lazily on first use and after any earlier SQL failure.
    synchronized (this) {
      if (!isConnected_) {
        // throws exception if not connected
        initialize(transactionId);
      }

      // hash cert for index in db
      String certHash = hashToString(cert.getFingerprintSHA());

      try {
        // Presence is decided by the dn_table row, not by the certificates table.
        alreadyInDB_.setString(1, certHash);
        ResultSet rs = alreadyInDB_.executeQuery();

        // check whether cert is in store:
        boolean removed = rs.next();

        // The DN row goes first, then the certificate row, in one transaction. Only a certificate
        // that had a dn_table row counts as removed.
        if (removed) {
          begin_.execute();
          // cert in Store, delete from DN table
          log_.debug(transactionId, "Deleting dn entry", null);
          deleteDNTableEntry_.setString(1, certHash);
          deleteDNTableEntry_.executeUpdate();

          // delete from Certificate table:
          log_.debug(transactionId, "Deleting certificate entry", null);
          deleteCertificateTableEntry_.setString(1, certHash);
          deleteCertificateTableEntry_.executeUpdate();
          commit_.execute();
          rs.close();
          return true;
        }
        else {
          log_.info(transactionId, "Certificate not in DB", null);
        }
        rs.close();
      }
      catch (SQLException ex) {
        // Rolls back what was deleted and forces initialize on the next call.
        isConnected_ = false;
        try {
          rollback_.execute();
        }
        catch (SQLException e) {
          // the next call connects again all the same
        }
        throw new CertStoreException("Can't remove certificate from db", ex, getClass()
                .getName() + ":" + "5");
      }
      return false;
    }
  }

  public boolean isReadOnly() {
    return isReadOnly_;
  }

  public String getUniqueID() {
    // The JDBC URL is the identity, so two stores on the same URL report the same ID.
    return params_.getJDBCUrl();
  }

  public void storeCertificate(X509Certificate cert, TransactionId transactionId)
                                                                                 throws CertStoreException {
    synchronized (this) {
      if (cert == null) {
        throw new NullPointerException("Argument \"cert\" must not be null.");
      }

      // The read-only check comes before connecting, so a read-only store never opens a connection
      // just to reject a write.
      if (isReadOnly_) {
        throw new DBCertStoreException("Can't store to read only DB", null, getClass()
                .getName() + ":" + "3");
      }

      if (!isConnected_) {
        // throws exception if not connected
        initialize(transactionId);
      }

      try {
        String certHash = hashToString(cert.getFingerprintSHA());

        // check whether cert is already in store:
        alreadyInDB_.setString(1, certHash);
        ResultSet rs = alreadyInDB_.executeQuery();

        // A certificate with the same fingerprint hash is ignored without error.
        if (rs.next()) {
          // cert already in Store
          log_.debug(transactionId, "Certificate: "
              + hashToString(cert.getFingerprintSHA())
              + " already in db", null);
          rs.close();
          return;
        }
        rs.close();

        // build DN table entry
        insertDNTable_.setString(1, createDN(((Name) cert.getSubjectDN())
                .getRFC2253String()));
        // Parameters are bound before BEGIN. The DN row and the certificate row are then written
        // and committed together.
        insertDNTable_.setString(2, certHash);

        // begin transaction
        begin_.execute();

        // write dn table
        insertDNTable_.execute();

        // write cert table
        insertCertificates_.setString(1, certHash);
        insertCertificates_.setBytes(2, cert.toByteArray());
        insertCertificates_.execute();

        // commit changes:
        commit_.execute();
      }
      catch (Exception ex) {
        // The open transaction is rolled back, and the connection is marked for re-initialization.
        isConnected_ = false;
        try {
          rollback_.execute();
        }
        catch (SQLException e) {
          // the next call connects again all the same
        }
        throw new DBCertStoreException("Can't store certificate", ex, getClass()
                .getName() + ":" + "2");
      }
    }
  }

  public X509Certificate[] getCertificates(CertSelector selector,
                                           TransactionId transactionId) throws CertStoreException {
    // The null check runs outside the lock.
    if (selector == null) {
      throw new NullPointerException("SubjectDNCertSelector must not be null");
    }

    synchronized (this) {
      if (!isConnected_) {
        // throws exception if not connected
        initialize(transactionId);
      }

      ArrayList certs = new ArrayList();
      Name subject;

      try {
        // Only SubjectDNCertSelector is accepted. Any other selector type ends in a
        // CertStoreException.
        subject = ((SubjectDNCertSelector) selector).getSubjectDN();
      }
      catch (ClassCastException ex) {
        // subject is not SubjectDNCertSelector
        throw new CertStoreException("Can't get certificate. "
            + "Cert selector does not return a Name object.", ex, getClass()
                .getName() + ":" + "3");
      }

      try {
        String dnHash = createDN(subject.getRFC2253String());

        // The lookup uses the hashed DN, so the RFC 2253 string must match the one used when
        // storing.
        selectDNTable_.setString(1, dnHash);
        ResultSet dnTableRes = selectDNTable_.executeQuery();

        String certHash;
        // more than one certificate may have the same dn
        while (dnTableRes.next()) {
          // get hash values...
          certHash = dnTableRes.getString("Cert_ID");

          // get certificate from Certificates table
          selectCertificates_.setString(1, certHash);
          ResultSet certTableRes = selectCertificates_.executeQuery();

          if (certTableRes.next()) {
            X509Certificate currentCert = new X509Certificate(certTableRes
                    .getBytes("DER_Certificate"));

            // Rows found through the DN hash are still filtered by the selector's own match.
            if (selector.matches(currentCert, transactionId)) {
              certs.add(currentCert);
            }
          }
          else {
            // database inconsistency
            log_.error(null, "database inconsistency", null);
          }
          // A dn_table row without a certificate row is logged and skipped, not thrown.
          certTableRes.close();
        }
        dnTableRes.close();
      }
      catch (Exception ex) {
        isConnected_ = false;
        throw new DBCertStoreException("Can't get certificate", ex, getClass()
                .getName() + ":" + "3");
      }

      // With no match the result is an empty array, never null.
      return (X509Certificate[]) certs.toArray(new X509Certificate[certs.size()]);
    }
  }

  public CertStoreParameters getParameters() {
    return params_;
  }

  /**
   * Turns a byte[] into a hex string.
   */
  protected static String hashToString(byte[] hash) {
    // Each byte is written without a separator. A 20-byte SHA1 digest gives the 40 characters of
    // the CHAR(40) key columns in MySQLDBCertStore.
    return Util.toString(hash, 0, hash.length, "");
  }

  /**
   * Hashes the given DN.
   * 
   * @return the hashed DN.
   */
  protected synchronized String createDN(String subject) {
    // Synchronized because md_ is shared. getBytes() uses the platform default charset, so DNs
    // with non-ASCII characters hash the same only under the same default charset.
    return hashToString(md_.digest(subject.getBytes()));
  }

  /**
   * Creates the database tables.
   */
  protected void createTables(Connection dbConnection) throws SQLException {
    // Subclasses that set createDB_ override this. The base constructor sets createDB_ to false,
    // so this is never reached for the base class.
    throw new PKIRuntimeException("Not implemented for this database type", null, getClass()
            .getName() + ":" + "1");
  }

  /**
   * Connect to database.
   */
  protected void initialize(TransactionId transactionId) throws DBCertStoreException {
    try {
      try {
        if (dbConnection_ == null) {
          dbConnection_ = DriverManager.getConnection(params_.getJDBCUrl());
        }
        else {
          try {
            // An open connection is kept along with the statements already prepared on it.
            // isConnected_ is not changed on this path.
            if (!dbConnection_.isClosed()) {
              // connection open
              return;
            }
            // connection closed
            dbConnection_ = DriverManager.getConnection(params_.getJDBCUrl());
          }
          catch (SQLException e) {
            // try to reconnect once
            dbConnection_ = DriverManager.getConnection(params_.getJDBCUrl());
          }
        }
      }
      catch (Exception ex) {
        // A failed connect throws and leaves isConnected_ unchanged, so the next call tries again.
        dbConnection_ = null;
        throw new DBCertStoreException("Can't connect to database", ex, getClass().getName()
            + ":" + "1");
      }

      // Tables are created before any statement is prepared on the new connection.
      if (!isReadOnly_ && createDB_) {
        // create tables
        createTables(dbConnection_);
      }

      // prepare statements
      begin_ = dbConnection_.prepareStatement("BEGIN;");
      commit_ = dbConnection_.prepareStatement("COMMIT;");
      rollback_ = dbConnection_.prepareStatement("ROLLBACK;");

      // The VALUES lists name no columns, so they depend on the column order of the table
      // definitions: dn_table is (Subject_DN, Cert_ID), and certificates is (Cert_ID,
      // DER_Certificate).
      StringBuffer buff = new StringBuffer();
      buff.append("INSERT INTO ");
      buff.append(TABLES[0]);
      buff.append(" VALUES ( ");
      buff.append("? , ?");
      buff.append(" )");
      insertDNTable_ = dbConnection_.prepareStatement(buff.toString());

      buff = new StringBuffer();
      buff.append("INSERT INTO ");
      buff.append(TABLES[2]);
      buff.append(" VALUES ( ");
      buff.append("? , ?");
      buff.append(" )");
      insertEmailTable_ = dbConnection_.prepareStatement(buff.toString());

      buff = new StringBuffer();
      buff.append("INSERT INTO ");
      buff.append(TABLES[1]);
      buff.append(" VALUES ( ");
      buff.append("? , ?");
      buff.append(" )");
      insertCertificates_ = dbConnection_.prepareStatement(buff.toString());

      buff = new StringBuffer();
      buff.append("SELECT Cert_ID FROM ");
      buff.append(TABLES[0]);
      buff.append(" WHERE Cert_ID = ?");
      alreadyInDB_ = dbConnection_.prepareStatement(buff.toString());

      buff = new StringBuffer();
      buff.append("SELECT Cert_ID FROM ");
      buff.append(TABLES[0]);
      buff.append(" WHERE Subject_DN = ?");
      selectDNTable_ = dbConnection_.prepareStatement(buff.toString());

      buff = new StringBuffer();
      buff.append("SELECT Cert_ID FROM ");
      buff.append(TABLES[2]);
      buff.append(" WHERE Subject_DN = ?");
      selectEmailTable_ = dbConnection_.prepareStatement(buff.toString());

      buff = new StringBuffer();
      buff.append("SELECT DER_Certificate FROM ");
      buff.append(TABLES[1]);
      buff.append(" WHERE Cert_ID = ? ");
      selectCertificates_ = dbConnection_.prepareStatement(buff.toString());

      buff = new StringBuffer();
      buff.append("DELETE FROM ");
      buff.append(TABLES[0]);
      buff.append(" WHERE Cert_ID = ? ");
      deleteDNTableEntry_ = dbConnection_.prepareStatement(buff.toString());

      buff = new StringBuffer();
      buff.append("DELETE FROM ");
      buff.append(TABLES[2]);
      buff.append(" WHERE Cert_ID = ? ");
      deleteEmailTableEntry_ = dbConnection_.prepareStatement(buff.toString());

      buff = new StringBuffer();
      buff.append("DELETE FROM ");
      buff.append(TABLES[1]);
      buff.append(" WHERE Cert_ID = ? ");
      deleteCertificateTableEntry_ = dbConnection_.prepareStatement(buff.toString());

      isConnected_ = true;
    }
    catch (SQLException sqlex) {
      // The connection is closed, so the next call connects again and prepares every statement.
      isConnected_ = false;
      try {
        dbConnection_.close();
      }
      catch (SQLException ex) {
        dbConnection_ = null;
      }
      log_.error(transactionId, "Cannot access database", sqlex);
      throw new DBCertStoreException("Can't connect to database", sqlex, getClass()
              .getName() + ":" + "1");
    }
  }

  /**
   * Constructor.
   */
  public DBCertStore(DBCertStoreParameters params, TransactionId transactionId)
                                                                               throws DBCertStoreException {
    super();

    if (params == null) {
      throw new NullPointerException("Parameters mustn't be null");
    }

    try {
      // The digest is obtained up front, so a missing SHA1 provider fails construction. The
      // database is only contacted on first use.
      md_ = MessageDigest.getInstance("SHA1");
    }
    catch (NoSuchAlgorithmException ex) {
      log_.fatal(transactionId, "Can't get an Message Digest instance", ex);
      throw new DBCertStoreException("Can't init hash", ex, getClass().getName()
          + ":" + "1");
    }

    params_ = params;
    isReadOnly_ = params_.isReadOnly();
    // Subclasses that can create tables set this after calling this constructor.
    createDB_ = false;
  }
}
