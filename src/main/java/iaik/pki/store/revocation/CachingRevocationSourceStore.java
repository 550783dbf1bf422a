package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.cache.Cache;
import iaik.pki.store.revocation.archive.Archive;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Revocation source store that caches CRL and OCSP revocation sources and
 * delegates downloads to another revocation source store.
 */
class CachingRevocationSourceStore extends AbstractRevocationSourceStore {
	
	/**
	 * Cache for OCSP revocation sources
	 */
	protected Cache ocspCache_;

	/**
	 * Cache for CRL revocation sources 
	 */
	protected Cache crlCache_;

	/**
	 * Set of cache keys for which a download is in progress
	 * to prevent multiple downloads at the same time.
	 */
	protected Set downloadInProgress_ = new HashSet();
	
	/**
	 * The delegate revocation source store
	 */
	protected RevocationSourceStore delegate_;

	/**
	 * Determines if new revocation info should exist.
	 * @param revInfo The revocation info.
	 * @param minNextUpdate The min next update.
	 * @param transId The transaction id
	 * @return true if new revocation info should exist, false otherwise.
	 */
	protected boolean newRevocationInfoAvailable(RevocationSource revInfo, long minNextUpdate, TransactionId transId) {
		// Decides whether cached information is stale; minNextUpdate is in milliseconds. Below 0
		// always refreshes. 0 refreshes once nextUpdate has passed, or when there is none. Above 0
		// follows the rules below.
		if (minNextUpdate < 0L) {
			return true;
		}

		Date now = getCurrentDate();
		Date nextUpdate = revInfo.getNextUpdate();
		if (minNextUpdate == 0L) {
			// fallback to default behaviour
			if (nextUpdate == null) {
				return true;
			} else if (compareDates(nextUpdate, now) <= 0) {
				return true;
			} else {
				return false;
			}
		} else if (minNextUpdate > 0L) {
			// If the lifecycle is known and minNextUpdate is at least that long, refresh
			// minNextUpdate after getTime(). Example: lifecycle 3600000 (one hour) and
			// minNextUpdate 7200000 give a refresh two hours after getTime(). Otherwise refresh
			// once nextUpdate has passed, or minNextUpdate after the download time (at once if that
			// is unknown, as for archived and supplemental sources).
			long lifeCycleTime = revInfo.getLifeCycleTime();
			if (lifeCycleTime != -1L && compareDates(new Date(minNextUpdate), new Date(lifeCycleTime)) >= 0) {
				Date time = revInfo.getTime();
				if (compareDates(new Date(time.getTime() + minNextUpdate), now) <= 0) {
					return true;
				}
			} else {
				if (nextUpdate != null && compareDates(nextUpdate, now) <= 0) {
					return true;
				} else {
					if (revInfo.getDownloadTime() == null
							|| compareDates(new Date(revInfo.getDownloadTime().getTime() + minNextUpdate), now) <= 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Creates the cache key for respective values.
	 * @param type The type
	 * @param certificate The certificate to check
	 * @param downloadUrl The download url
	 * @return The cache key for respectives values.
	 */
	protected Object createCacheKey(String type, X509Certificate certificate, String downloadUrl) {
		// CRLs are keyed by download url and OCSP responses by the certificate to check, so OCSP
		// responses from different urls for one certificate share one entry. Other types get null.
		if (type.equals("crl")) {
			return downloadUrl;
		} else if (type.equals("ocsp")) {
			return certificate;
		} else {
			return null;
		}
	}

	/**
	 * Returns the appropriate cache for given type.
	 * @param type The type
	 * @return The cache
	 */
	protected Cache getCache(String type) {
		// A null cache disables caching for that type.
		if (type.equals("crl")) {
			return crlCache_;
		} else if (type.equals("ocsp")) {
			return ocspCache_;
		} else {
			return null;
		}
	}
	
	
	
	/**
	 * Configures the delegate revocation source store.
	 * 
	 * @param config The configuration
	 * @throws RevocationStoreException If the delegate cannot be configured
	 */
	public void configure(RevocationConfiguration config) throws RevocationStoreException {
		// Only the delegate holds configuration; this store keeps none of its own.
		delegate_.configure(config);
	}
	

	/**
	 * {@inheritDoc}
	 */
	public RevocationSource getRevocationSource(String downloadUrl,
			String type,
			Date concernedDate,
			long minNextUpdate,
			X509Certificate certificate,
			RevocationSource supplementalSource,
			boolean supplementalChecksOnly,
			Collection requestData,
			TransactionId transId)
	throws RevocationStoreException {

		// certificate must not be null either, because its notAfter is read right after
		// these checks.
		if (downloadUrl == null) {
			throw new NullPointerException("Parameter \"uri\" must not be null");
		} else if (concernedDate == null) {
			throw new NullPointerException("Parameter \"concernedDate\" must not be null");
		} else if (type == null) {
			throw new NullPointerException("Parameter \"type\" must not be null");
		}

		// When this flag is set only the supplemental revocation source
		// should be used
		Date notAfter = certificate.getNotAfter();
		// With supplementalChecksOnly, the cache and the delegate are never used. The result is
		// the supplemental source if it is accepted, else null.
		if (supplementalChecksOnly) {
			if (supplementalSource == null) {
				log_.debug(transId, "Should use supplemental revocation source only, but no appropriate supplemental revocation source found.", null);
				return null;
			} else {
				if (acceptRevocationSource(supplementalSource, concernedDate, notAfter, transId)) {
					log_.debug(transId, "Using supplemental revocation source.", null);
					return supplementalSource;
				} else {
					log_.debug(transId, "Could no accept Supplemental revocation source.", null);
					return null;
				}
			}
		}

		// Get cache for given type
		Cache cache = getCache(type);
		Object cacheKey = null;
		if (cache == null) {
			log_.debug(transId, "Caching for " + type + " disabled", null);
		} else {
			cacheKey = createCacheKey(type, certificate, downloadUrl);
		}
		
		// Check if we have a supplemental revocation source
		if (supplementalSource != null) {
			if (newRevocationInfoAvailable(supplementalSource, minNextUpdate, transId)) {
				// "pki:dummy" means no download uri, so a stale but acceptable supplemental source
				// is still returned. With a real uri, a stale source falls through to the cache
				// and the delegate.
				if (downloadUrl.equals("pki:dummy")) {
					if (acceptRevocationSource(supplementalSource, concernedDate, notAfter, transId)) {
						log_.warn(transId, "Newer revocation info should exist, but no download uri available.", null);
						return supplementalSource;
					} else {
						log_.debug(transId, "Could not accept supplemental revocation source and no download uri available.", null);
						return null;
					}
				}
			} else {
				if (acceptRevocationSource(supplementalSource, concernedDate, notAfter, transId)) {
					// A fresh, accepted source is archived and cached only for a real uri. This
					// path casts the delegate, so it requires a DefaultRevocationSourceStore.
					if (!downloadUrl.equals("pki:dummy")) {
						// Archive supplemental source
						((DefaultRevocationSourceStore)delegate_).archiveRevocationSource(type, downloadUrl, supplementalSource, null, transId);
						// Cache supplemental source
						if (cache != null) {
							cache.addToCache(cacheKey, supplementalSource);
						}
					}
					log_.debug(transId, "Using supplemental revocation source.", null);
					return supplementalSource;
				}
			}
		} 

		// Without a cache, each call goes to the delegate, and concurrent downloads for the same
		// key are not coalesced.
		if (cache == null) {
			return delegate_.getRevocationSource(downloadUrl, type, concernedDate, minNextUpdate, certificate, null, false, requestData, transId);
		}

		// Try getting from cache if not available get it from delegate
		RevocationSource src = (RevocationSource)cache.getFromCache(cacheKey);
		if (src == null) {
			synchronized (this) {
				// downloadInProgress_ holds keys claimed by one thread for downloading. Waiters
				// sleep until the claim is released, then recheck the cache and claim the key only
				// if the entry is still missing. Interrupts are swallowed and waiting continues.
				while (downloadInProgress_.contains(cacheKey)) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				src = (RevocationSource)cache.getFromCache(cacheKey);
				if (src == null) downloadInProgress_.add(cacheKey);
				notifyAll();
			}
		}
		if (src == null) {
			log_.debug(transId, "Revocation source not in cache", null);
			try {
				RevocationSource ret = delegate_.getRevocationSource(downloadUrl, type, concernedDate, minNextUpdate, certificate, null, false, requestData, transId);
				// Null results are not cached, so the next call downloads again.
				if (ret != null) cache.addToCache(cacheKey, ret);
				return ret;
			} finally {
				synchronized (this) {
					downloadInProgress_.remove(cacheKey);
					notifyAll();
				}
			}
		} else {
			// The object from the cache is of the requested type and a new
			// revocation info should be available for the given url
			// (according to the parameters given)
			if (src.getType().equals(type) && 
					newRevocationInfoAvailable(src, minNextUpdate, transId)) {
				synchronized (this) {
					while (downloadInProgress_.contains(cacheKey)) {
						try {
							wait();
						} catch (InterruptedException e) {
						}
					}
					// Reread after waiting, because another thread may have refreshed the entry in
					// the meantime; in that case no download is claimed. An evicted entry is downloaded.
					src = (RevocationSource)cache.getFromCache(cacheKey);
					// a new revocation info should be available for the given url
					// (according to the parameters given).
					if (src == null || newRevocationInfoAvailable(src, minNextUpdate, transId)) {
						downloadInProgress_.add(cacheKey);
					}
					notifyAll();
				}
				if (src == null || src.getType().equals(type) && 
						newRevocationInfoAvailable(src, minNextUpdate, transId)) {
					log_.info(transId, "New Revocation info should exist, downloading", null);
					// try to download new revocation info
					try {
						RevocationSource ret = delegate_.getRevocationSource(downloadUrl, type, concernedDate, minNextUpdate, certificate, null, false, requestData, transId);
						if (ret != null) cache.addToCache(cacheKey, ret);
						return ret;
					} finally {
						synchronized (this) {
							downloadInProgress_.remove(cacheKey);
							notifyAll();
						}
					}
				}
			}
		}
		// A cached source that is fresh enough but not accepted for the concerned date goes
		// through the same wait, recheck and claim before downloading.
		if (acceptRevocationSource(src, concernedDate, notAfter, transId)) {
			log_.debug(transId, "Returning Revocation source from cache", null);
			return src;
		} else {
			RevocationSource src2;
			synchronized (this) {
				while (downloadInProgress_.contains(cacheKey)) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
				// Another thread may have stored an acceptable source while this one waited.
				src2 = (RevocationSource)cache.getFromCache(cacheKey);
				if (src2 == null || !acceptRevocationSource(src2, concernedDate, notAfter, transId)) {
					downloadInProgress_.add(cacheKey);
				}
				notifyAll();
			}
			if (src2 != null && acceptRevocationSource(src2, concernedDate, notAfter, transId)) {
				log_.debug(transId, "Returning Revocation source from cache", null);
				return src2;
			} else {
				try {
					// try to download new revocation info
					RevocationSource ret = delegate_.getRevocationSource(downloadUrl, type, concernedDate, minNextUpdate, certificate, null, false, requestData, transId);
					if (ret != null) cache.addToCache(cacheKey, ret);
					return ret;
				} finally {
					synchronized (this) {
						downloadInProgress_.remove(cacheKey);
						notifyAll();
					}
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public RevocationInfoRetriever getRetriever(String type) throws RevocationStoreException {
		return delegate_.getRetriever(type);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRetriever(RevocationInfoRetriever retriever, String type) throws RevocationStoreException {
		delegate_.setRetriever(retriever, type);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setArchive(Archive archive) {
		delegate_.setArchive(archive);
	}
	
	/**
	 * Main constructor
	 * @param delegate The delegate. May not be <code>null</code>
	 * @param crlCache The crl cache
	 * @param ocspCache The ocsp cache
	 */
	public CachingRevocationSourceStore(RevocationSourceStore delegate, Cache crlCache, Cache ocspCache) {
		if (delegate == null) throw new NullPointerException("Delegate mustn't be null");
		delegate_ = delegate;
		crlCache_ = crlCache;
		ocspCache_ = ocspCache;
	}
}
