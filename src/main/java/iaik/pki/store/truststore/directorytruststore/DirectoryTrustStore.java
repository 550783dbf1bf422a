package iaik.pki.store.truststore.directorytruststore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.truststore.ByteArrayKey;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreTypes;
import iaik.pki.utils.URLDecoder;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * Keeps a table from the SHA fingerprint of each certificate to its file name in directory_; all
 * methods are synchronized so the table and the files change together.
 */
class DirectoryTrustStore implements TrustStore {

  /**
   * Reused lookup key, mutated on each call; it is only safe because every method using it is
   * synchronized, and it must never be put into the table.
   */
  protected ByteArrayKey key_ = new ByteArrayKey(null);

  protected Hashtable trustedCerts_;

  protected String directory_;

  protected final static String DEFAULT_EXTENSION = ".der";
  
  protected static Log log_ = LogFactory.getLog("pki");
  
  /**
   * Remove the X509Certificate from the trust store.
   * 
   * @param cert
   *          Certificate to be removed.
   * @param tid
   *          The <code>TransactionId</code> for this operation.
   * @return <code>true</code> if the certificate was removed from the trust
   *         store, <code>false</code> otherwise.
   * @exception TrustStoreException
   *              if error occurs while removing the certificate.
   * @see TrustStore#removeCertificate
   */
  public synchronized boolean removeCertificate(X509Certificate cert, TransactionId tid)
      throws TrustStoreException {
    key_.set(cert.getFingerprintSHA());
    if (!trustedCerts_.containsKey(key_)) {
      return (false);
    }
    // The stored name is used rather than rebuilding it, since files loaded by init may have any
    // name.
    String filename = (String) trustedCerts_.get(key_);
    File file = new File(directory_, filename);
    // The table entry is dropped only if the file was deleted, so a failed delete leaves the
    // certificate trusted and returns false.
    if (file.delete()) {
      trustedCerts_.remove(key_);
      return (true);
    }
    return (false);
  }

  /**
   * Adds the given X509Certificate to this directory if not yet contained in
   * the directory.
   * 
   * @param cert
   *          Certificate to be added.
   * @param tid
   *          The <code>TransactionId</code> for this operation.
   * @return <code>true</code> if the certificate has been added successfully
   *         to the directory or has already been contained in the directory.
   * @exception TrustStoreException
   *              if an error occurs while adding the certificate.
   */
  public synchronized boolean addCertificate(X509Certificate cert, TransactionId tid)
      throws TrustStoreException {
    // detect if certificate is in store and add it if not
    ByteArrayKey key = new ByteArrayKey(cert.getFingerprintSHA());
    // An already trusted fingerprint writes nothing and still returns true.
    if (trustedCerts_.containsKey(key)) {
      return (true);
    }
    // File name is the fingerprint as hex plus ".der", so the same certificate always maps to the
    // same file.
    String filename = Util.toString(key.get(), "") + DEFAULT_EXTENSION;
    File file = new File(directory_, filename);
    FileOutputStream out;
    try {
      out = new FileOutputStream(file);
      try {
        cert.writeTo(out);
      } finally {
        out.close();
      }
      // Registered only after the write and close succeeded, so the table never names a file that
      // wasn't written.
      trustedCerts_.put(key, filename);
    } catch (IOException ex) {
      throw new TrustStoreException(
          "Can't store certificate to directory",
          ex,getClass().getName() + ":4");
    }
    return (true);
  }

  /**
   * Return all trusted Certificates of this TrustStore.
   * 
   * @return a Set of <tt>iaik.x509.X509Certificate</tt> objects representing
   *         all trusted Certificates of this TrustStore.
   * @param tid
   *          The <code>TransactionId</code> for this operation.
   * @exception TrustStoreException
   *              if an error occurs while computing the result.
   */
  public synchronized Set getTrustedCertificates(TransactionId tid) throws TrustStoreException {
    Set result = new HashSet();
    // Each certificate is read back from disk, so the result reflects the files, not cached
    // objects; a file that can't be read is left out.
    Iterator iter = trustedCerts_.values().iterator();
    while (iter.hasNext()) {
      String filename = (String) iter.next();
      InputStream in = null;
      try {
        in = new FileInputStream(new File(directory_, filename));
        result.add(new X509Certificate(in));
      } catch (Exception ex) {
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException ex) {
          }
        }
      }
    }
    return (result);
  }

  /**
   * Queries whether the TrustStore contains the given certificate.
   * 
   * @param cert
   *          Certificate to be checked.
   * @param tid
   *          The <code>TransactionId</code> for this operation.
   * @return <code>true</code> if the TrustStore contains the certificate,
   *         <code>false</code> otherwise.
   */
  public synchronized boolean isCertificateTrusted(X509Certificate cert, TransactionId tid) {
    key_.set(cert.getFingerprintSHA());
    return (trustedCerts_.containsKey(key_));
  }

  /**
   * Loads the certificates of all files in the directory; files that cannot
   * be read as certificates are logged and skipped.
   * 
   * @param tid
   *          The <code>TransactionId</code> for this operation.
   * @exception TrustStoreException
   *              if the directory doesn't exist.
   */
  protected synchronized void init(TransactionId tid) throws TrustStoreException {
    File dir = new File(directory_);

    if (!dir.exists()) {
      throw new TrustStoreException("Directory doesn't exist: " + dir, null,
          getClass().getName() + ":1");
    }

    // Every entry is tried regardless of extension; a later file with the same fingerprint
    // replaces the earlier one's name in the table.
    String entries[] = dir.list();
    // The table is rebuilt from scratch, so a repeated call drops entries whose files are gone.
    trustedCerts_ = new Hashtable();

    for (int i = 0; i < entries.length; i++) {
      File f = new File(dir, entries[i]);
      InputStream in = null;

      try {
        in = new FileInputStream(f);
        X509Certificate cert = new X509Certificate(in);
        trustedCerts_.put(new ByteArrayKey(cert.getFingerprintSHA()), entries[i]);
      } catch (Exception ex) {
        log_.error(
						tid,
						"Can't load certificate from truststore, ignoring the file: "
								+ f, ex);
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException ex) {
            ex.printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Creates a DirectoryTrustStore associated with the information stored in the
   * specified <code>TrustStoreProfile</code>.
   * 
   * @param profile
   *          <code>TrustStoreProfile</code> holding information about this
   *          <code>TrustStore</code>.
   * @param tid
   *          The <code>TransactionId</code> for this operation.
   * @exception TrustStoreException
   *              if creation fails
   */
  public DirectoryTrustStore(TrustStoreProfile profile, TransactionId tid)
      throws TrustStoreException {
    if (profile == null) {
      throw new NullPointerException("TrustStoreProfile mustn't be null");
    }
    if (!profile.getType().equals(TrustStoreTypes.DIRECTORY)) {
      throw new TrustStoreException("Invalid TrustStoreProfile type", null,
          getClass().getName() + ":3");
    }
    String url = profile.getURI();
    if (url == null) {
      throw new NullPointerException("TrustStore Profile URL must not be null");
    }
    try {
      // A URI such as "file:/etc/my%20certs" yields the decoded path "/etc/my certs"; a string
      // that isn't a URL, or whose escapes don't decode, is used as the directory path as it stands.
      URL urlObj = new URL(url);
      directory_ = URLDecoder.decode(tid, urlObj.getPath(), log_);
    } catch (IOException e) {
      directory_ = url;
    }
    init(tid);
  }

}
