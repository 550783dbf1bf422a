package iaik.pki.store.db2;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIRuntimeException;
import iaik.pki.store.utils.DBConnectionHandler;
import iaik.pki.utils.CertUtil;
import iaik.utils.RFC2253NameParserException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class provides all the database accessing methods.
 *
 */
public class DB2Store {

  /**
   * Default ecoding for converting strings to bytes.
   */
  protected String encoding_ = DEFAULT_ENCODING;

  // precompiled statements
  /**
   * Statement for getting trust entries from DB.
   */
  protected PreparedStatement getTrusted_;

  /**
   * Statement for marking a certificate as untrusted.
   */
  protected PreparedStatement setUnTrusted_;

  /**
   * Statement for querying if a certificate is marked as trusted.
   */
  protected PreparedStatement isTrusted_;

  /**
   * Statement for marking a certificate as trusted.
   */
  protected PreparedStatement setTrusted_;

  /**
   * Statement for querying if a certificate was saved with a specific email.
   */
  protected PreparedStatement selectEmail_;

  /**
   * Statement for querying if a certificate was saved with a specific DN.
   */
  protected PreparedStatement selectDN_;

  /**
   * Statement for querying a certificate with a specific hash.
   */
  protected PreparedStatement selectCert_;

  /**
   * Statement for removing trust entries from DB.
   */
  protected PreparedStatement deleteTrust_;

  /**
   * Statement for removing emails from DB.
   */
  protected PreparedStatement deleteEmail_;

  /**
   * Statement for removing Subject DNs.
   */
  protected PreparedStatement deleteDN_;

  /**
   * Statement for removing certificates from DB.
   */
  protected PreparedStatement deleteCert_;

  /**
   * Statement for inserting emails into DB.
   */
  protected PreparedStatement insertEmail_;

  /**
   * Statement for inserting Subject DNs in the DB.
   */
  protected PreparedStatement insertDN_;

  /**
   * Statement for inserting a certificate in the DB.
   */
  protected PreparedStatement insertCert_;

  /**
   * Statement for checking if a certificate is contained in the DB.
   */
  protected PreparedStatement alreadyInDB_;

  /**
   * The MessageDigest to hash email addresses and subject DNs.
   */
  protected MessageDigest md_;

  /**
   * Connection to the DB.
   */
  protected Connection dbConnection_;

  /**
   * Object for getting the db connection.
   */
  protected DBConnectionHandler connectionHandler_;

  /**
   * Simple logger.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * The default ecoding for converting strings to bytes.
   */
  public static final String DEFAULT_ENCODING = "UTF-8";

  /**
   * If you do not want to use the default encoding for converting strings
   * to bytes you can set a new default encoding here.
   *
   * @param encoding the new default encoding.
   */
  public void setDefaultEncoding(String encoding) {
    // Changing the encoding changes the hash of any non-ASCII e-mail address or DN, so rows stored
    // under the old encoding are no longer found by lookups. The name is not checked here; an
    // unknown one fails later with UnsupportedEncodingException when hashing.
    if (encoding != null) {
      encoding_ = encoding;
    } else {
      throw new NullPointerException("Encoding must not be set to null");
    }
  }

  /**
   * Sets the connection handler for this object.
   *
   * @param connectionHandler DBConnectionHander connectionHandler
   */
  public void setConnectionHandler(DBConnectionHandler connectionHandler) {
    // A null handler is rejected here because initialize calls it whenever a new connection is
    // needed.
    if (connectionHandler != null) {
      connectionHandler_ = connectionHandler;
    } else {
      throw new NullPointerException("connection handler must not be null");
    }
  }

  /**
   * Gets the connection handler used by this object to connect to the database.
   *
   * @return DBConnectionHnadler the connection handler
   */
  public DBConnectionHandler getConnectionHandler() {
    return connectionHandler_;
  }

  /**
   * This internally method is called to hash an e-mail address.
   *
   * @param email the e-mail address.
   *
   * @return the hashed e-mail address as a string.
   *
   * @exception UnsupportedEncodingException
   */
  public String getEmailHash(String email)
    throws UnsupportedEncodingException {
    // md_ is shared by both hash methods. digest() resets it, so each call starts fresh, but an
    // update/digest pair must not interleave with another one; the synchronized callers in this
    // class keep them apart. With SHA1 the digest is 20 bytes, joined into one string with no
    // separator.
    md_.update(email.getBytes(encoding_));
    byte[] digest = md_.digest();
    return Util.toString(digest, 0, digest.length, "");
  }

  /**
   * This internally method is called to hash a Subject DN.
   *
   * @param subjectDN the Subject DN.
   *
   * @return the has digest of the Subject DN.
   *
   * @exception UnsupportedEncodingException
   */
  public String getSubjectDNHash(String subjectDN)
    throws UnsupportedEncodingException,
           RFC2253NameParserException {
    // The DN string is hashed exactly as given, without normalizing, so a lookup only matches if
    // it passes the same RFC 2253 form that storeCertificate hashes.
    md_.update(subjectDN.getBytes(encoding_));
    byte[] digest = md_.digest();
    return Util.toString(digest, 0, digest.length, "");
  }

  /**
   * Converts the SHA1 byte-array hash of the certificate to its string
   * representation, in which the fingerprint determines the ID of a certificate
   *
   * @param fingerprint byte[] the SHA1 hash of the certificate
   *
   * @return String the ID that is used within the database
   */
  public String getCertificateId(byte[] fingerprint) {
    // This is the same byte-to-string conversion the hash methods use, and the result is the key
    // in every table.
    return Util.toString(fingerprint, 0, fingerprint.length, "");
  }

  /**
   * Converts the SHA1 hash of the certificate to its string
   * representation, in which the fingerprint determines the ID of a certificate
   *
   * @param certificate X509Certificate the certificate for which an ID is
   *   created
   *
   * @return String the ID that is used within the database
   */
  public String getCertificateId(X509Certificate certificate) {
    // The fingerprint depends only on the certificate encoding, so the same certificate always
    // maps to the same ID and storeCertificate can spot duplicates.
    byte[] fingerprint = certificate.getFingerprintSHA();
    return getCertificateId(fingerprint);
  }

  /**
   * Removes a certificate from the DB, in fact calls
   * removeCertificate(getCertificateId(certificate), tid).
   *
   * @param certificate the certificate
   * @param tid transaction id for logging
   *
   * @return true if the certificate has been removed successfully, false
   *   otherwise, also if the certificate was not in the table.
   *
   * @exception DB2StoreException if no database connection can be established.
   */
  public boolean removeCertificate(X509Certificate certificate,
                                   TransactionId tid)
    throws DB2StoreException {
      String certId = getCertificateId(certificate);
      return removeCertificate(certId, tid);
  }


  /**
   * Returns an array of certificates sorted by their insertion date
   * entry of the database.
   *
   * @param date the date to which the insertion dates are compared.
   * @param before boolean if true, the certificates inserted before date are
   *   returned, if false those inserted after date.
   * @param numberOfEntries the maximum number of returned entries
   * @param tid tid for transaction control/logging
   * @throws DB2StoreException
   * @return DateAndCertificate[] array of certificates and (insertion) dates
   */
  public synchronized DateAndCertificate[] getCertificates(
    Date date, boolean before, int numberOfEntries, TransactionId tid) throws
    DB2StoreException {
    makeConnected(tid);
    try {
      Statement getCertByDate = dbConnection_.createStatement();
      // Per JDBC, 0 means no limit, and a negative value raises SQLException, which is wrapped
      // below.
      getCertByDate.setMaxRows(numberOfEntries);
      StringBuffer query = new StringBuffer("SELECT ").
        append(DefaultDB2Handler.COLUMN_NAMES[0][1]);
      query.append(",");
      query.append(DefaultDB2Handler.COLUMN_NAMES[0][2]);
      query.append(" FROM ");
      query.append(DefaultDB2Handler.TABLE_NAMES[0]);
      query.append(" WHERE ");
      query.append(DefaultDB2Handler.COLUMN_NAMES[0][2]);
      // With before true the comparison is "<", so rows inserted before date are returned, as the
      // parameter doc states.
      if (before) {
        query.append(" < {ts '");
      } else {
        query.append(" > {ts '");
      }
      // Timestamp.toString gives yyyy-mm-dd hh:mm:ss.fffffffff in the local time zone, the form
      // the {ts '...'} escape expects.
      Timestamp timestamp = new Timestamp(date.getTime());
      query.append(timestamp.toString());
      query.append("'} ");
      query.append("ORDER BY ");
      query.append(DefaultDB2Handler.COLUMN_NAMES[0][2]);
      // Ascending order together with the row limit returns the oldest matches first. With
      // numberOfEntries 10 and 50 matching rows, the 10 earliest insertions come back, not the 10
      // nearest to date.
      query.append(" ASC");
      ResultSet results = getCertByDate.executeQuery(query.toString());
      Vector dateAndCerts = new Vector();
      while (results.next()) {
        // Column 1 is the encoded certificate and column 2 the insertion time written by
        // storeCertificate.
        X509Certificate foundCert = new X509Certificate(results.getBytes(1));
        Timestamp t = results.getTimestamp(2);
        dateAndCerts.add(new DateAndCertificate(foundCert, t));
      }
      getCertByDate.close();
      DateAndCertificate[] dateAndCertsArray = new DateAndCertificate[
        dateAndCerts.size()];
      dateAndCerts.toArray(dateAndCertsArray);
      return dateAndCertsArray;
    } catch(Exception e) {
      throw new DB2StoreException("Cannot get certificates", e,
                                  getClass().getName() + ":43");
    }
  }


  /**
   * Returns the number of entries in the table specified by tableIndex.
   * For the valid indices consult the class DefaultDB2Handler
   *
   * @param tableIndex int
   * @param tid tid for transaction control/logging
   * @throws DB2StoreException if an SQLException occurs.
   * @return the number of entries stored in the table.
   */
  public synchronized int getCertNumber(int tableIndex, TransactionId tid)
    throws DB2StoreException {
    makeConnected(tid);
    try {
      Statement countStatement = dbConnection_.createStatement();
      // tableIndex is used unchecked. An index outside TABLE_NAMES throws
      // ArrayIndexOutOfBoundsException, which is wrapped below.
      StringBuffer query = new StringBuffer("SELECT COUNT(*) FROM ").append(
        DefaultDB2Handler.TABLE_NAMES[tableIndex]);
      ResultSet results = countStatement.executeQuery(query.toString());
      // COUNT(*) always yields one row; the else branch only covers a driver returning none.
      try {
        if (results.next()) {
          return results.getInt(1);
        } else {
          return 0;
        }
      } finally {
        countStatement.close();
      }
    } catch (Exception e) {
      throw new DB2StoreException("Cannot determine table size", e,
                                  getClass().getName() + ":43");
    }
  }

  /**
   * This method removes a certificate from the DB.
   *
   * @param certId the ID of the certificate.
   * @param tid transaction id for logging
   *
   * @return true, if the certificate has been removed successfully, false
   *   otherwise, also if the certificate was not in the table.
   *
   * @exception DB2StoreException if no database connection can be established.
   *
   * @see #getCertificateId(byte[])
   * @see #getCertificateId(X509Certificate)
   */
  public synchronized boolean removeCertificate(String certId,
                                                TransactionId tid) throws
    DB2StoreException {
    makeConnected(tid);
    try {
      // This check runs before the transaction starts, so a missing certificate returns false
      // without touching auto-commit.
      if (!containsCertificate(certId, tid)) {
        log_.debug(tid, "Certificate  not in db", null);
        return false;
      }
      // The four deletes form one transaction, so a certificate never keeps only some of its rows.
      dbConnection_.setAutoCommit(false);
      deleteCert_.setString(1, certId);
      deleteDN_.setString(1, certId);
      deleteEmail_.setString(1, certId);
      deleteTrust_.setString(1, certId);

      // Rows that refer to the certificate ID go first and the certificate row last.
      deleteTrust_.execute();
      deleteEmail_.execute();
      deleteDN_.execute();
      deleteCert_.execute();

      dbConnection_.commit();
      dbConnection_.setAutoCommit(true);
      return true;
    } catch (Exception ex) {
      try {
        log_.error(tid, "Certificate insertion failed", ex);
        // A failed containsCertificate has dropped the connection already.
        if (dbConnection_ != null) {
          dbConnection_.rollback();
          dbConnection_.setAutoCommit(true);
        }
      } catch (SQLException e2) {
        // A connection that cannot roll back is dropped, so the next makeConnected opens a new one
        // and prepares fresh statements.
        dbConnection_ = null;
        log_.error(tid, "Cannot rollback transaction", e2);
      }
    }
    // Every failure ends here, so the return value does not tell a database error from a missing
    // certificate.
    return false;
  }

  /**
   * This method stores an X509 certificate in the DB. Errors while storing
   * are logged and the transaction is rolled back.
   *
   * @param certificate the certificate to be stored.
   * @param tid transaction id for logging
   *
   * @exception DB2StoreException if no database connection can be established.
   *
   */
  public synchronized void storeCertificate(X509Certificate certificate,
                                            TransactionId tid) throws
    DB2StoreException {
    makeConnected(tid);
    try {
      String certId = getCertificateId(certificate);
      // Storing a certificate that is already present does nothing, so repeated calls per
      // fingerprint are harmless.
      if (containsCertificate(certId, tid)) {
        log_.debug(tid, "Certificate  already in db", null);
        return; // no operation necessary
      } else {
        dbConnection_.setAutoCommit(false);
      }
      log_.debug(tid, "inserting into cert table", null);
      insertCert_.setString(1, certId);
      insertCert_.setBytes(2, certificate.getEncoded());
      // This insertion time is what getCertificates filters and sorts on.
      insertCert_.setTimestamp(3, new Timestamp(
        System.currentTimeMillis()));
      insertCert_.execute();

      log_.debug(tid, "inserting into dn table", null);
      // The subject is hashed in its RFC 2253 string form, and getCertificatesByDN must be given
      // that same form to find it.
      insertDN_.setString(1, getSubjectDNHash(
        ((Name) certificate.getSubjectDN()).getRFC2253String()));
      insertDN_.setString(2, certId);

      insertDN_.execute();

      // Each address gets one e-mail row. A certificate without addresses gets none and is still
      // committed.
      Collection email = CertUtil.getEmailAddresses(certificate);
      Iterator it = email.iterator();
      while (it.hasNext()) {
        String emailAdd = (String) it.next();
        log_.debug(tid, "inserting email: "+emailAdd, null);
        insertEmail_.setString(1, getEmailHash(emailAdd));
        // The parameter order (hash, address, ID) must match the column order of the e-mail table,
        // because the INSERT lists no column names.
        insertEmail_.setString(2, emailAdd);
        insertEmail_.setString(3, certId);
        insertEmail_.execute();
      }
      dbConnection_.commit();
      dbConnection_.setAutoCommit(true);
      return;
    } catch (Exception ex) {
      try {
        log_.error(tid, "Certificate insertion failed", ex);
        // A failed containsCertificate has dropped the connection already.
        if (dbConnection_ != null) {
          dbConnection_.rollback();
          dbConnection_.setAutoCommit(true);
        }
      } catch (SQLException e2) {
        dbConnection_ = null;
        log_.error(tid, "Cannot rollback transaction", e2);
      }
    }
  }

  /**
   * Checks if a certificate is contained in the DB by searching for its fingerprint.
   * Use getCertificateId to get a valid certificate ID for a certificate.
   *
   * @param certId the certificate's ID
   * @param tid transaction id for logging
   *
   * @exception DB2StoreException if any SQL error occurs while checking.
   *
   * @return true if the certificate is contained in the DB, false otherwise.
   *
   * @see #getCertificateId(byte[])
   * @see #getCertificateId(X509Certificate)
   */
  public synchronized boolean containsCertificate(String certId,
                                                  TransactionId tid) throws
    DB2StoreException {
    makeConnected(tid);
    try {

      alreadyInDB_.setString(1, certId);
      ResultSet inDB = alreadyInDB_.executeQuery();
      if (inDB.next()) {
        return true;
      } else {
        return false;
      }
    } catch (SQLException ex) {
      // Dropping the connection makes the next makeConnected reconnect and prepare all statements
      // again.
      dbConnection_ = null;
      throw new DB2StoreException("Cannot check if certificate is in DB", ex,
                                  getClass().getName() + ":27");
    }
  }

  /**
   * Removes the trust entry with the given trust value of a certificate.
   *
   * @param certId the ID of the certificate whose trust value is to be changed.
   * @param trustValue equals transit trust, direct trust.
   * @param tid transaction id for logging
   *
   * @exception DB2StoreException if the certificate whose trust value has
   *   to be changed is not in the store, or if  any SQL-error occurs.
   *
   * @see #getCertificateId(byte[])
   * @see #getCertificateId(X509Certificate)
   */
  public synchronized void setCertificateUntrusted(String certId, int trustValue,
                                         TransactionId tid) throws
    DB2StoreException {
    makeConnected(tid);
    // This check sits outside the try, so the "not in DB" exception keeps the connection.
    if (!containsCertificate(certId, tid)) {
      throw new DB2StoreException("Certificate not in DB", null,
                                  getClass().getName() + ":22");
    }
    try {
      // Only the row for this trust value is removed; entries with other values stay. A missing
      // row is not an error.
      setUnTrusted_.setString(1, certId);
      setUnTrusted_.setInt(2, trustValue);
      setUnTrusted_.executeUpdate();
    } catch (SQLException ex) {
      dbConnection_ = null;
      throw new DB2StoreException("Cannot update trust table", ex,
                                  getClass().getName() + ":24");
    }
  }

  /**
   * Inserts a trust entry with the given trust value for a certificate.
   *
   * @param certId the ID of the certificate
   * @param trustValue the trust value
   * @param tid transaction id for logging
   *
   * @exception DB2StoreException if the certificate is not in the store, or
   *   if any SQL-error occurs.
   */
  public synchronized void setTrustedCertificate(String certId, int trustValue,
                                         TransactionId tid) throws
    DB2StoreException {
    makeConnected(tid);
      try {
        // The "not in DB" exception is not an SQLException, so it skips the catch below and keeps
        // the connection.
        if (!containsCertificate(certId, tid)) {
          throw new DB2StoreException("Certificate not in DB", null,
                                      getClass().getName() + ":22");
        }

        // Each call inserts a new row. isCertificateTrusted only asks whether one exists, and
        // setCertificateUntrusted removes all matching rows.
        setTrusted_.setString(1, certId);
        setTrusted_.setInt(2, trustValue);
        setTrusted_.executeUpdate();
      } catch (SQLException ex) {
        dbConnection_ = null;
        throw new DB2StoreException("Cannot update trust table", ex,
                                    getClass().getName() + ":24");
      }
  }

  /**
   * Checks whether a certificate has a trust entry with the given trust value.
   *
   * @param certId the ID of the certificate whose trust value is to be determined
   * @param trustValue check transit trust or direct trust
   * @param tid transaction id for logging
   *
   * @return true if such a trust entry exists, false otherwise.
   *
   */
  public synchronized boolean isCertificateTrusted(String certId,
                                      int trustValue,
                                      TransactionId tid) throws
    DB2StoreException {
    makeConnected(tid);
    try {
      // There is no containment check, so an unknown ID yields false.
      isTrusted_.setString(1, certId);
      isTrusted_.setInt(2, trustValue);
      ResultSet inDB = isTrusted_.executeQuery();
      if (inDB.next()) {
        return true;
      } else {
        return false;
      }
    } catch (SQLException ex) {
      dbConnection_ = null;
      throw new DB2StoreException("Cannot update trust table", ex,
                                  getClass().getName() + ":24");
    }
  }
  /**
   * This method returns an array of X509 certificates that are trusted with
   * a given trust value.
   *
   * @param trustValue the trust value of the certificates that are to be retrieved.
   * @param tid transaction id for logging
   *
   * @exception DB2StoreException database error
   * for retrieving the trusted certificates.
   *
   * @return an array of X509Certificates, which are trusted.
   *
   */
  public synchronized X509Certificate[] getTrustedCertificates(int trustValue,
    TransactionId tid) throws DB2StoreException {
    makeConnected(tid);
    try {
      getTrusted_.setInt(1, trustValue);
      ResultSet certHashes = getTrusted_.executeQuery();
     ArrayList certs = new ArrayList();
      while (certHashes.next()) {
        // Each ID is resolved through selectCert_, a statement separate from getTrusted_, so
        // certHashes stays open while looping.
        X509Certificate cert = getCertificateByCertHash(certHashes.
          getString(1), tid);
        // A trust row without its certificate is logged and skipped instead of failing the call.
        if (cert != null) {
          certs.add(cert);
        } else {
          // certId in trust table but not in cert table
          log_.error(null, "database inconsistency", null);
        }
      }
      certHashes.close();
      X509Certificate[] result = new X509Certificate[certs.size()];
      System.arraycopy(certs.toArray(), 0, result, 0, result.length);
      return result;
    } catch (Exception e) {
      // Errors from the nested lookup land here as well and also drop the connection.
      log_.error(tid, "Error while getting trusted certs", e);
      dbConnection_ = null;
      throw new DB2StoreException("Error accessing DB", e,
                             getClass().getName() + ".30");
    }
  }

  /**
   * This method returns an array of X509 certificates that contain the given
   * e-mail address.
   *
   * @param email the e-mail address.
   * @param tid transaction id for logging
   *
   * @exception DB2StoreException if an SQL error occurs.
   *
   * @return array containing X509Certificates  with the given e-mail address.
   *
   */
  public synchronized X509Certificate[] getCertificatesByEmail(String email,
    TransactionId tid) throws DB2StoreException {
    makeConnected(tid);
    try {
      // Addresses are stored lower-cased (CertUtil.getEmailAddresses), so the query is too.
      selectEmail_.setString(1, getEmailHash(email.toLowerCase()));

      ResultSet emailCertHashes = selectEmail_.executeQuery();
      ArrayList certs = new ArrayList();
      while (emailCertHashes.next()) {
        X509Certificate cert = getCertificateByCertHash(emailCertHashes.
          getString(1), tid);
        if (cert != null) {
          certs.add(cert);
        } else {
          // certId in email table but not in cert table
          log_.error(null, "database inconsistency", null);
        }
      }
      emailCertHashes.close();
      X509Certificate[] result = new X509Certificate[certs.size()];
      System.arraycopy(certs.toArray(), 0, result, 0, result.length);
      return result;
    } catch (Exception e) {
      log_.error(tid, "Error while searching certificate by email", e);
      dbConnection_ = null;
      throw new DB2StoreException("Error accessing DB", e,
                                  getClass().getName() + ".34");
    }
  }

  /**
    * This method returns an array of X509 certificates that contain the given
    * subject DN.
    *
    * @param subjectDN the Subject DN.
    * @param tid transaction id for logging
    *
    * @exception DB2StoreException if an SQL error occurs.
    *
    * @return array containing X509Certificates containing the given Subject DN.
    *
    */
  public synchronized X509Certificate[] getCertificatesByDN(String subjectDN,
    TransactionId tid) throws DB2StoreException {
    makeConnected(tid);
    try {
      selectDN_.setString(1, getSubjectDNHash(subjectDN));
      ResultSet dnCertHashes = selectDN_.executeQuery();
      ArrayList certs = new ArrayList();
      while (dnCertHashes.next()) {
        X509Certificate cert = getCertificateByCertHash(dnCertHashes.getString(1), tid);
        if(cert != null) {
          certs.add(cert);
        } else {
          // certId in dn table but not in cert table
          log_.error(null, "database inconsistency", null);
        }
      }
      dnCertHashes.close();
      X509Certificate[] result = new X509Certificate[certs.size()];
      System.arraycopy(certs.toArray(), 0, result, 0, result.length);
      return result;
    } catch(Exception e) {
      log_.error(tid, "Error while searching certificate by subject DN", e);
      dbConnection_ = null;
      throw new DB2StoreException("Error accessing DB", e,
                             getClass().getName() + ".30");
    }
  }

  /**
    * This method returns the X509 certificate with the given ID.
    *
    * @param certHash the ID (hash) of the certificate.
    * @param tid transaction id for logging
    *
    * @exception DB2StoreException if an SQL or certificate error occurs.
    *
    * @return the certificate, or null if it is not in the DB.
    *
    */
  public synchronized X509Certificate getCertificateByCertHash(String certHash,
    TransactionId tid) throws DB2StoreException {
    makeConnected(tid);
    try {
      selectCert_.setString(1, certHash);
      ResultSet rs = selectCert_.executeQuery();
      // Only the first matching row is read.
      if (rs.next()) {
       return  new X509Certificate(rs.getBytes(1));
      } else {
       return null;
      }
    } catch (Exception e) {
      log_.error(tid, "Error while getting certificate by its hash from db", e);
      dbConnection_ = null;
      throw new DB2StoreException("Error getting certificate", e,
                                  getClass().getName() + ":99");
    }
  }

  /**
   * This method makes sure we have an open database connection.
   *
   * @param tid transaction id for logging
   * @throws DB2StoreException if we still do not have a connection.
   */
  protected synchronized void makeConnected(TransactionId tid) throws
    DB2StoreException {
    // initialize only logs its failures; this null check turns them into an exception for the
    // caller.
    initialize(tid);
    if (dbConnection_ == null) {
      throw new DB2StoreException("Could not establish database connection",
                                  null,
                                  getClass().getName() + ":5");
    }
  }

  /**
   * This method tries to establish a database connection and to build up
   *  prepared statements.
   * @param tid transaction id for logging
   */
  public synchronized void initialize(TransactionId tid) {
    // Prepared statements belong to the connection that created them, so all of them are rebuilt
    // whenever a new connection is opened.
    if (!isConnected()) {
      try {
        connectionHandler_.initialize(tid);
        dbConnection_ = connectionHandler_.getDBConnection(tid);
        if (dbConnection_ != null) {
          try {
            // prepare all necessary statements
            StringBuffer query = new StringBuffer("SELECT ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[0][0]);
            query.append(" FROM ");
            query.append(DefaultDB2Handler.TABLE_NAMES[0]);
            query.append(" WHERE ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[0][0]);
            query.append(" = ? ");
            alreadyInDB_ = dbConnection_.prepareStatement(query.toString());

            // The inserts give no column list, so each table's column order must match the
            // parameter order: certificates (ID, encoding, time), DNs (hash, ID), e-mails (hash,
            // address, ID), trust (ID, value).
            query = new StringBuffer("INSERT INTO ");
            query.append(DefaultDB2Handler.TABLE_NAMES[0]);
            query.append(" VALUES (? , ?, ?)");
            insertCert_ = dbConnection_.prepareStatement(query.toString());

            query = new StringBuffer("INSERT INTO ");
            query.append(DefaultDB2Handler.TABLE_NAMES[1]);
            query.append(" VALUES (? , ?)");
            insertDN_ = dbConnection_.prepareStatement(query.toString());

            query = new StringBuffer("INSERT INTO ");
            query.append(DefaultDB2Handler.TABLE_NAMES[2]);
            query.append(" VALUES (? , ? , ?)");
            insertEmail_ = dbConnection_.prepareStatement(query.toString());

            query = new StringBuffer("DELETE FROM ");
            query.append(DefaultDB2Handler.TABLE_NAMES[0]);
            query.append(" WHERE ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[0][0]);
            query.append(" = ?");
            deleteCert_ = dbConnection_.prepareStatement(query.toString());

            query = new StringBuffer("DELETE FROM ");
            query.append(DefaultDB2Handler.TABLE_NAMES[1]);
            query.append(" WHERE ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[1][1]);
            query.append(" = ?");
            deleteDN_ = dbConnection_.prepareStatement(query.toString());

            query = new StringBuffer("DELETE FROM ");
            query.append(DefaultDB2Handler.TABLE_NAMES[2]);
            query.append(" WHERE ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[2][2]);
            query.append(" = ?");
            deleteEmail_ = dbConnection_.prepareStatement(query.toString());

            query = new StringBuffer("DELETE FROM ");
            query.append(DefaultDB2Handler.TABLE_NAMES[3]);
            query.append(" WHERE ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[3][0]);
            query.append(" = ?");
            deleteTrust_ = dbConnection_.prepareStatement(query.toString());

            query = new StringBuffer("SELECT ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[0][1]);
            query.append(" FROM ");
            query.append(DefaultDB2Handler.TABLE_NAMES[0]);
            query.append(" WHERE ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[0][0]);
            query.append(" = ?");
            selectCert_ = dbConnection_.prepareStatement(query.toString());

            query = new StringBuffer("SELECT ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[1][1]);
            query.append(" FROM ");
            query.append(DefaultDB2Handler.TABLE_NAMES[1]);
            query.append(" WHERE ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[1][0]);
            query.append(" = ?");
            selectDN_ = dbConnection_.prepareStatement(query.toString());

            query = new StringBuffer("SELECT ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[2][2]);
            query.append(" FROM ");
            query.append(DefaultDB2Handler.TABLE_NAMES[2]);
            query.append(" WHERE ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[2][0]);
            query.append(" = ?");
            selectEmail_ = dbConnection_.prepareStatement(query.toString());

            query = new StringBuffer("INSERT INTO ");
            query.append(DefaultDB2Handler.TABLE_NAMES[3]);
            query.append(" VALUES (? , ?)");
            setTrusted_ = dbConnection_.prepareStatement(query.toString());

            query = new StringBuffer("DELETE FROM ");
            query.append(DefaultDB2Handler.TABLE_NAMES[3]);
            query.append(" WHERE ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[3][0]);
            query.append(" = ? AND ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[3][1]);
            query.append(" = ?");
            setUnTrusted_ = dbConnection_.prepareStatement(query.toString());

            query = new StringBuffer("SELECT ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[3][0]);
            query.append(" FROM ");
            query.append(DefaultDB2Handler.TABLE_NAMES[3]);
            query.append(" WHERE ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[3][0]);
            query.append(" = ? AND ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[3][1]);
            query.append(" = ? ");
            isTrusted_ = dbConnection_.prepareStatement(query.toString());

            query = new StringBuffer("SELECT ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[3][0]);
            query.append(" FROM ");
            query.append(DefaultDB2Handler.TABLE_NAMES[3]);
            query.append(" WHERE ");
            query.append(DefaultDB2Handler.COLUMN_NAMES[3][1]);
            query.append(" = ? ");
            getTrusted_ = dbConnection_.prepareStatement(query.toString());

          } catch (SQLException e1) {
            // A connection with only part of its statements prepared is closed and dropped, so
            // makeConnected fails rather than using statements left from an older connection.
            log_.error(tid, "Cannot prepare statements ", e1);
            try {
              dbConnection_.close();
            } catch (SQLException e2) {
              log_.error(tid, "Cannot close connection ", e2);
            }
            dbConnection_ = null;
          }
        }
        else {
          log_.error(tid, "Cannot establish database connection, " +
                     "trying again later", null);
        }
      } catch (PKIException ex) {
        // Failures are only logged; the next public call tries again through makeConnected.
        log_.error(tid, "Cannot init database, trying again later", ex);
      }
    }
  }

  /**
   * This method checks if we have an open database connection.
   *
   * @return true if we have an open database connection, false otherwise.
   */
  protected synchronized boolean isConnected() {
    try {
      if (dbConnection_ == null) {
        return false;
      } else {
        return !dbConnection_.isClosed();
      }
    } catch (SQLException ex) {
      // A failing isClosed check counts as disconnected and forces a reconnect.
      dbConnection_ = null;
      return false;
    }
  }

  /**
   * Creates an DB-Store with the given connection handler and
   * initializes the message digest.
   *
   * @param connectionHandler DBconnectionHandler is a call object
   * @param tid transaction id for logging
   * @throws DB2StoreException if the SHA1 message digest cannot be created
   */
  public DB2Store(DBConnectionHandler connectionHandler, TransactionId tid) throws
    DB2StoreException {
    if (connectionHandler != null) {
      try {
        // The hash methods depend on this digest; certificate IDs use the certificate's own SHA
        // fingerprint instead.
        md_ = MessageDigest.getInstance("SHA1");
      } catch (NoSuchAlgorithmException ex) {
        log_.fatal(tid, "Can't get an Message Digest instance", ex);
        throw new DB2StoreException("Can't init hash", ex,
                               getClass().getName() + ":1");
      }
      connectionHandler_ = connectionHandler;
    } else {
     throw new NullPointerException("DB connection handler mustn't be null");
    }
 }
 /**
  * This leaves connectionHandler_ unset, so setConnectionHandler must be called before any
  * database method.
  */
 public DB2Store(){
   try {
     md_ = MessageDigest.getInstance("SHA1");
   } catch (NoSuchAlgorithmException ex) {
     throw new PKIRuntimeException("Can't init hash", ex, getClass().getName() + ":1");
   }
 }
}
