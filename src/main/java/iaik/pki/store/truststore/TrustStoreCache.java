package iaik.pki.store.truststore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.Configurator;
import iaik.pki.PKIRuntimeException;
import iaik.pki.store.cache.Cache;
import iaik.pki.store.cache.CacheFactory;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.util.Set;

/**
 * Adds a caching layer on top of a {@link TrustStore}.
 * 
 * @see TrustStoreCache#IN_MEMORY_KEY
 * @see TrustStoreCache#CACHE_KEY
 * 
 */
public class TrustStoreCache implements TrustStore {

  /** a lookup key to the cache */
  protected ByteArrayKey cacheKey_ = new ByteArrayKey(null);

  /** the delegate */
  protected TrustStore delegate_;

  /** the cache */
  protected Cache cache_;

  /** The in memory cachesize */
  protected static int inMemoryCacheSize_;

  /** The total cache size */
  protected static int cacheSize_;

  /** the log */
  protected static Log log_ = LogFactory.getLog("pki");

  /** To identify that the certificate is untrusted */
  protected static final Boolean UNTRUSTED = new Boolean(false);

  /** To identify that the certificate is trusted */
  protected static final Boolean TRUSTED = new Boolean(true);

  /** The key for the in memory cache size */
  public static final String IN_MEMORY_KEY = "TrustStoreCache.InMemoryCacheSize";

  /** The key for the total cache size */
  public static final String CACHE_KEY = "TrustStoreCache.CacheSize";

  /** The default size for the in memory cache */
  public static final int CACH_IN_MEMORY_SIZE = 5;

  /** The default cache size */
  public static final int CACHE_SIZE = 10;

  static {

    // Both sizes are read once when the class loads and are shared by all instances. Changing the
    // properties afterwards has no effect.
    cacheSize_ = Configurator.getPKIPropertyAsInt(CACHE_KEY, CACHE_SIZE);
    inMemoryCacheSize_ = Configurator.getPKIPropertyAsInt(IN_MEMORY_KEY, CACH_IN_MEMORY_SIZE);

  }

  /**
   * Tries to remove the provided <tt>certificate</tt> from the underlying TrustStore.
   * 
   * @param certificate
   *          the certificate to delete
   * @param tid
   * 
   * @return true iff the certificate has been deleted
   * @throws TrustStoreException
   *           if removing certificate fails.
   */
  public synchronized boolean removeCertificate(X509Certificate certificate, TransactionId tid)
      throws TrustStoreException {
    // cacheKey_ is one shared mutable key, so every method that sets it must be synchronized.
    cacheKey_.set(certificate.getFingerprintSHA());
    // The cached verdict is dropped before delegating, so the next lookup asks the delegate again.
    cache_.removeFromCache(cacheKey_);
    return delegate_.removeCertificate(certificate, tid);
  }

  /**
   * adds the <b>X509certificate</b> to the store, if it not exists.
   * 
   * @param certificate
   *          the certificate to add
   * @param tid
   *          the transaction id for the ongoing transaction
   * @throws TrustStoreException
   *           if writing to store fails.
   * @return true iff the certificate hasn't been in the store before and has been added
   */
  public synchronized boolean addCertificate(X509Certificate certificate, TransactionId tid)
      throws TrustStoreException {
    cacheKey_.set(certificate.getFingerprintSHA());
    // Without this removal, a cached UNTRUSTED verdict would hide the newly added certificate.
    cache_.removeFromCache(cacheKey_);
    return delegate_.addCertificate(certificate, tid);
  }

  /**
   * @param tid
   *          the id for the ongoing transaction.
   * 
   * @return {@link TrustStore#getTrustedCertificates(TransactionId)}
   */
  public Set getTrustedCertificates(TransactionId tid) throws TrustStoreException {
    // This needs no synchronization, since it touches neither cacheKey_ nor the cache.
    return delegate_.getTrustedCertificates(tid);
  }

  /**
   * Determines if a certificate is directly (not via a chain) trusted.
   * 
   * @param certificate
   * @param tid
   *          the transaction id for the ongoing transaction
   * @return true iff the certificate is trusted
   */
  public synchronized boolean isCertificateTrusted(X509Certificate certificate, TransactionId tid) {
    cacheKey_.set(certificate.getFingerprintSHA());
    Object obj = cache_.getFromCache(cacheKey_);
    // Both outcomes are cached. Changes made to the delegate directly, bypassing this wrapper,
    // stay unseen until the entry leaves the cache.
    if (obj == null) {
      if (delegate_.isCertificateTrusted(certificate, tid)) {
        // NOTE: We do need to clone the cache key, because we are rewriting it
        // on every method invocation !!!
        cache_.addToCache(cacheKey_.clone(), TRUSTED);
        return true;
      } else {
        cache_.addToCache(cacheKey_.clone(), UNTRUSTED);
        return false;
      }
    } else {
      return ((Boolean) obj).booleanValue();
    }
  }

  /**
   * Initializes a TrustStoreCache by wrapping the <tt>delegate</tt> with a cache.
   * 
   * @param delegate
   *          the {@link TrustStore} to decorate.
   * @see TrustStoreCache#IN_MEMORY_KEY
   * @see TrustStoreCache#CACHE_KEY
   */
  public TrustStoreCache(TrustStore delegate) {
    super();
    if (delegate == null) {
      throw new NullPointerException("Cannot build a cache with null as delegate");
    }
    delegate_ = delegate;

    try {
      // The sizes come from the static fields read at class load.
      cache_ = CacheFactory.getInstance(false, cacheSize_, inMemoryCacheSize_);
    } catch (UtilsException e) {
      e.printStackTrace();
      throw new PKIRuntimeException("Cannot get cache instance", e,
          this.getClass().getName() + ":1");
    }
  }

}
