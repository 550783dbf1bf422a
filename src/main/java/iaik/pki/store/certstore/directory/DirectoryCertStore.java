package iaik.pki.store.certstore.directory;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertSelector;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A cert store in a folder: each certificate is a DER file named by the hex of its SHA-1
 * fingerprint and ".der". A search reads all the files and keeps the certificates the selector
 * selects.
 */
public class DirectoryCertStore extends AbstractCertStore {

  /**
   * The ending of the certificate files.
   */
  protected static final String EXTENSION = ".der";

  /**
   * The parameters.
   */
  protected DefaultDirectoryCertStoreParameters params_;

  /**
   * The folder.
   */
  protected File dir_;

  /**
   * Creates the store on the folder of the parameters; the folder is made if it is missing and
   * the parameters allow it.
   *
   * @param params the parameters
   * @param transactionId the transaction id for logging
   * @throws CertStoreException if the folder is missing and is not to be made, or cannot be made
   */
  public DirectoryCertStore(DefaultDirectoryCertStoreParameters params,
    TransactionId transactionId) throws CertStoreException {
    params_ = params;
    dir_ = new File(params.getRootDir());
    if (!dir_.isDirectory() && !(params.isCreateNew() && dir_.mkdirs())) {
      throw new CertStoreException("No cert store folder \"" + dir_ + "\".", null,
        getClass().getName() + ":1");
    }
  }

  /**
   * Returns the certificates of the folder that the selector selects, e.g. those of a subject
   * DN; files that cannot be read as certificates are left out.
   */
  public X509Certificate[] getCertificates(CertSelector selector, TransactionId transactionId)
    throws CertStoreException {
    File[] files = dir_.listFiles();
    Vector found = new Vector();
    for (int i = 0; files != null && i < files.length; i++) {
      if (!files[i].getName().endsWith(EXTENSION)) {
        continue;
      }
      X509Certificate cert;
      InputStream in = null;
      try {
        in = new FileInputStream(files[i]);
        cert = new X509Certificate(in);
      } catch (Exception e) {
        log_.warn(transactionId, "Cannot read certificate file " + files[i] + ".", e);
        continue;
      } finally {
        close(in);
      }
      if (selector.matches(cert, transactionId)) {
        found.addElement(cert);
      }
    }
    X509Certificate[] result = new X509Certificate[found.size()];
    found.copyInto(result);
    return result;
  }

  /**
   * Writes the certificate to its file.
   *
   * @throws CertStoreException if the store is read-only or the file cannot be written
   */
  public void storeCertificate(X509Certificate cert, TransactionId transactionId)
    throws CertStoreException {
    checkWriteable();
    OutputStream out = null;
    try {
      out = new FileOutputStream(file(cert));
      cert.writeTo(out);
    } catch (IOException e) {
      throw new CertStoreException("Cannot write certificate file.", e,
        getClass().getName() + ":3");
    } finally {
      close(out);
    }
  }

  /**
   * Deletes the file of the certificate.
   *
   * @return true if the file was deleted
   * @throws CertStoreException if the store is read-only
   */
  public boolean removeCertificate(X509Certificate cert, TransactionId transactionId)
    throws CertStoreException {
    checkWriteable();
    return file(cert).delete();
  }

  public String getUniqueID() {
    return params_.getId();
  }

  public boolean isReadOnly() {
    return params_.isReadOnly();
  }

  public CertStoreParameters getParameters() {
    return params_;
  }

  /**
   * Throws a CertStoreException if the store is read-only.
   */
  protected void checkWriteable() throws CertStoreException {
    if (params_.isReadOnly()) {
      throw new CertStoreException("Cert store \"" + params_.getId() + "\" is read-only.", null,
        getClass().getName() + ":2");
    }
  }

  /**
   * @return the file of the certificate
   */
  protected File file(X509Certificate cert) {
    return new File(dir_, Util.toString(cert.getFingerprintSHA(), "") + EXTENSION);
  }

  /**
   * Closes the stream, if any, and ignores errors.
   */
  protected static void close(Closeable stream) {
    try {
      if (stream != null) {
        stream.close();
      }
    } catch (IOException e) {
      // nothing more to do
    }
  }
}
