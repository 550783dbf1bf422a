package iaik.pki.store.truststore;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.util.Set;

/**
 * Represents a trust store for a {@link PKIStoreManager}
 * that is used to determine which {@link X509Certificate}s
 * are trusted.
 * 
 *<ul>
 *  <li> HOW TO WRITE CORRECT TRUST STORES</li>
 *</ul>
 *  When implementing this classes, one must adhere to the 
 *  following rules: 
 *  <ol>
 *  <li>The PKIStoreManager might invoke one or more TrustStores
 *  concurrently due to conflict detection. The TrustStore can
 *  use independent threads to realize that, but this is not 
 *  recommended. Synchronization in the usual sense is also a
 *  very bad idea. The best practice is to make queue requests,
 *  such that a dedicated thread serves a queue. The thread-safety
 *  must be ensured by the enqueue() method. For example, assume that
 *  addCertificate is invoked: The certificate will be enqueued and
 *  actually be added to the trust store at a later point in time. 
 *  This requires, however, that the implementation assumes that
 *  a certificate already might be added to the trust store before
 *  it is actually added. 
 *  A nice side effect to this approach is that one can easily add
 *  buffers on top of the queue.
 *  </li>
 *  <li>The lifecylce of an associated queue, thread and maybe other services,
 *  must be tied to the initialization process. A trust store should be ready
 *  as soon as it returns from the initialization.</li>
 *  <li>One has to take into account that a trust store implementation might 
 *  not be available and must thus handle that properly, particularly if a
 *  queue cannot be created. Regular inserts must generate
 *  an appropriate TrustStoreException, while the isCertificateTrusted()
 *  method must not fail, but always return false. 
 *  </ol>
 * 
 */
public interface TrustStore {

  
  /**
   * Removes the <b>X509certificate</b> from the store, if it already exists.
   * 
   * @param certificate 
   *   the certificate to delete
   * @throws TrustStoreException 
   *   if removing certificate fails.
   * @return true iff the certificate has been deleted
   */
  boolean removeCertificate(X509Certificate certificate, TransactionId tid) throws TrustStoreException;
  
  /**
   * adds the <b>X509certificate</b> to the store, if it not exists.
   * @param certificate
   *    the certificate to add 
   * @throws TrustStoreException 
   *    if writing to store fails.
   * @return true iff the certificate hasn't been in the store before 
   *    and has been added
   */
  boolean addCertificate(X509Certificate certificate, TransactionId tid) throws TrustStoreException;

  /**
   * Returns a Set of trusted X509Certificate objects.
   * @return a set of trusted certificates. If there is no trusted
   *         certificate, the set's size must be 0
   * @throws TrustStoreException 
   */
  Set getTrustedCertificates(TransactionId tid) throws TrustStoreException;
  
  /**
   * Determines if a certificate is directly (not via 
   * a chain) trusted. 
   * @param certificate
   * @return true iff the certificate is trusted
   */
  boolean isCertificateTrusted(X509Certificate certificate, TransactionId tid);
  
}
