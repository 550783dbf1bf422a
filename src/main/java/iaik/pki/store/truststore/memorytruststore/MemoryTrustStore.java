/*
 * Keeps trusted certificates in a Hashtable keyed by the string form of each certificate's SHA
 * fingerprint, so add, remove and trust checks are plain map operations and nothing outlives the
 * object. The dump method writes every held certificate as a DER file named by its fingerprint
 * into a given directory. The profile passed to the constructor is only stored.
 */
package iaik.pki.store.truststore.memorytruststore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;

public class MemoryTrustStore implements TrustStore {

  private Mac mac = null;

  private String label = null;

  private static Log log = LogFactory.getLog("pki");

  private TrustStoreProfile profile;

  /**
   * Keyed by Util.toString of the SHA fingerprint, so the same certificate added twice takes one
   * entry.
   */
  private Map certificates = new Hashtable();

  
  public void dumpMemoryTrustStore(String dirname, TransactionId tid) throws TrustStoreException 
  {
	// Adds a trailing separator so file names can be joined by plain concatenation; for example
	// "out" becomes "out/" on Unix.
	if (!dirname.endsWith("/") && !dirname.endsWith(" \\"))
		dirname = dirname + File.separator;

	File dir = new File(dirname);
	// The result of mkdirs is ignored; if the directory can't be made, the failure shows up as an
	// IOException when the first file is opened.
	dir.mkdirs();
	
	Iterator it = certificates.keySet().iterator();
	
	while (it.hasNext())
	{
		Object key = it.next();
		X509Certificate currCert = (X509Certificate)certificates.get(key);
		
		FileOutputStream out;
		
		try {
			// File name is the fingerprint string with no separator plus ".der", the same naming
			// DirectoryTrustStore uses for its files.
			out = new FileOutputStream( dirname + "" + Util.toString (currCert.getFingerprintSHA(), "") + ".der");
			try {
				// The encoding error is thrown inside the inner try, so the finally still closes
				// the stream; the first failing certificate stops the dump and leaves the files
				// already written.
				out.write(currCert.getEncoded());
			} catch (CertificateEncodingException e) 
			{
				log
					.error(tid, "Certificate must not be null",null);
				throw new TrustStoreException("Error writing certificate from memorytruststore to file." +
						" the certificate is wrong encoded", e, ":2");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			//error while writing the data
			
			throw new TrustStoreException("Error writing certificate from memorytruststore to file", e, ":3");
		}
		
	}
		
		
  }
  
  public 
  boolean 
  removeCertificate(X509Certificate cert, TransactionId tid) 
      throws TrustStoreException 
  {
    // Looks up by the same fingerprint string that addCertificate uses; a certificate that was
    // never added gives null and so false.
    Object old = certificates.remove(Util.toString(cert.getFingerprintSHA()));
    return old != null;
  }

  public 
  Set 
  getTrustedCertificates(TransactionId tid)
      throws TrustStoreException 
  {
    // Returns a copy, so later adds or removes don't change a set already handed out.
    return new HashSet(certificates.values());
  }


  public 
  boolean 
  isCertificateTrusted(X509Certificate cert, TransactionId tid) 
  {
    return certificates.containsKey(Util.toString(cert.getFingerprintSHA()));  
  }

  public 
  boolean 
  addCertificate(X509Certificate cert, TransactionId tid) 
  		throws TrustStoreException 
  {
	  if (cert == null)
		{
		  	log
					.error(tid, "Certificate must not be null",null);
			throw new TrustStoreException("Certificate must not be null",null, ":1");
		}

	// put replaces any entry with the same fingerprint; the result is true only when the
	// certificate was not held before, and false for a re-add.
	Object old = certificates.put(Util.toString(cert.getFingerprintSHA()), cert);
    if (old == null)
      return true; 
    else
      return false;
  }


  public MemoryTrustStore(TrustStoreProfile profile, TransactionId tid) {
    this.profile = profile;
  }
}
