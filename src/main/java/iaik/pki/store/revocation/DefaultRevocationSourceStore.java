package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.revocation.RevocationSourceTypes;
import iaik.pki.store.revocation.archive.Archive;
import iaik.pki.store.revocation.archive.ArchiveException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * Revocation source store that obtains OCSP responses and CRLs through the
 * {@link RevocationInfoRetriever RevocationInfoRetrievers} registered per
 * revocation source type, archives them if configured and falls back to the
 * archive if no acceptable revocation information can be downloaded.
 */
class DefaultRevocationSourceStore extends AbstractRevocationSourceStore {
  
  /**
   * The configuration
   */
  protected RevocationConfiguration config_;
  
  /**
   * The retrievers
   */
  protected Map retrievers_ = Collections.synchronizedMap(new Hashtable());
  
  /**
   * The revocation source archive
   */
  protected Archive archive_;

  /**
   * {@inheritDoc}
   */
  public RevocationSource getRevocationSource(String uri,
											  String type,
											  Date concernedDate,
											  long minNextUpdate,
											  X509Certificate certificate,
											  RevocationSource supplementalSource,
											  boolean supplementalChecksOnly,
											  Collection requestData,
											  TransactionId transId)
  throws RevocationStoreException{
    
    // configure must have been called first. It accepts only one configuration, so config_ never
    // changes once this check passes.
    if (config_ == null) {
      throw new RevocationStoreException("Revocation source store not yet configured", null, getClass().getName()+":6");
    }
    
    if (!RevocationSourceTypes.ALL.contains(type)) {
      throw new RevocationStoreException("Unknown revocation source type " + type, null, getClass().getName()+":7");
    }
    
    Date now = getCurrentDate();
	// The certificate must not be null. Its notAfter bounds acceptance and decides whether
	// the archive may be consulted after a rejected download.
	Date notAfter = certificate.getNotAfter();
    
    // A concerned date later than now is only logged; the lookup still goes ahead.
    if (compareDates(concernedDate, now) > 0) {
      log_.warn(transId, "Trying to download revocation information from the future (please synchronize system times)", null);
    }
    
    RevocationSource ret = RevocationFactory.getInstance(transId).createRevocationSource(uri, type);
    // retrievers_ is a synchronized map, so this read is not blocked by the lock setRetriever
    // holds. A known type without a registered retriever fails here rather than returning null.
    RevocationInfoRetriever retriever = (RevocationInfoRetriever)retrievers_.get(type);
    
    if (retriever == null) {
      throw new RevocationStoreException("Revocation Source Type "+type+"not supported", null, getClass().getName()+":2");
    }
    
    try {
    	retriever.update(ret, requestData, transId);
    	// A download that is read but not accepted falls back to the archive only once the
    	// certificate has expired; while it is still valid the result is null. A
    	// RevocationStoreException from the retriever always leads to the archive lookup.
    	if (acceptRevocationSource(ret, concernedDate, notAfter, transId)) {
    		// For CRLs, errors while adding to the archive are logged there rather than thrown, so
    		// an accepted download is still returned.
    		archiveRevocationSource(type, uri, ret, null, transId);
    		return ret;
    	} else if (compareDates(now, notAfter) <= 0) {
    		// certificate not yet expired, no fallback to the archive
    		return null;
    	}
    } catch (RevocationStoreException e) {
    	log_.info(transId, "Cannot get revocation information from url, trying from archive", null);
    }

    log_.debug(transId, "Trying to get revocation info from archive.", null);
    if (archive_ == null) {
    	log_.info(transId, "Archiving disabled.", null);
    	return null;
    }
    InputStream srcIn = archive_.get(type, uri, concernedDate, certificate.getNotBefore(), transId);

    if (srcIn == null) {
    	return null;
    }
    
    // ret is reloaded from the archive stream, and the result has to pass the same acceptance
    // check as a download.
    try {
      ret.readFrom(srcIn, transId);
    } finally {
      try {
        srcIn.close();
      } catch (IOException e) {
      }
    }
    if (!acceptRevocationSource(ret, concernedDate, notAfter, transId)) {
    	return null;
    }
    return ret;
  }

  /**
   * Archives a revocation source
   *
   * @param type The type
   * @param uri The uri
   * @param source The source
   * @param cas The cas
   * @param transId The transaction id
   * @throws ArchiveException If anything unexpected
   */
  void archiveRevocationSource(String type, String uri, RevocationSource source, 
		  Collection cas, TransactionId transId) throws ArchiveException{
	  // Archiving needs the configuration to allow it for this type and uri and an archive to be
	  // set. Only CRLs are stored; other types are just logged.
	  if (!config_.archiveRevocationInfo(type, uri)) {
		  log_.info(transId, "Archiving disabled.", null);
	  } else if (archive_ != null) {
		  log_.info(transId, "Archiving revocation information", null);
		  if ("crl".equals(type)) {
			  try {
				  archive_.add(type, 
						  uri, 
						  source.toByteArray(), 
						  source.getTime(),
						  null, 
						  transId);
			  } catch (ArchiveException e) {
				  log_.error(transId, "Error on adding CRL revocation source to archive", e);
			  } catch (RevocationStoreException e) {
				  log_.error(transId, "Error on adding CRL revocation source to archive", e);
			  }
		  } else {
			  log_.warn(transId, "Archiving of " + type + " not supported", null);
		  }
	  } else {
		  log_.info(transId, "No " + type + " archive available.", null);
	  }
  }

  /**
   * {@inheritDoc}
   */
  public RevocationInfoRetriever getRetriever(String type)
      throws RevocationStoreException{
    
    // A known type with no registered retriever yields null, not an exception.
    if (!RevocationSourceTypes.ALL.contains(type)) {
      throw new RevocationStoreException("Invalid revocation source type (" + type + "). Must be one of \"" + "crl" + "\" or \"" + "ocsp" + "\".", null, getClass().getName()+":2");
    }
    
    return (RevocationInfoRetriever)retrievers_.get(type);
  }

  /**
   * {@inheritDoc}
   */
  public synchronized void setRetriever(RevocationInfoRetriever retriever, String type) throws RevocationStoreException {
    if (retriever == null) throw new NullPointerException("Retriever mustn't be null");
    if (!RevocationSourceTypes.ALL.contains(type)) {
      throw new RevocationStoreException("Invalid revocation source type (" + type + "). Must be one of \"" + "crl" + "\" or \"" + "ocsp" + "\".", null, getClass().getName()+":1");
    }
    
    // A later call for the same type replaces the earlier retriever.
    retrievers_.put(type, retriever);
  }
  
  public synchronized void setArchive(Archive archive) {
	  archive_ = archive;
  }

  /**
   * The config to use
   *
   * @param config The config
   * @throws RevocationStoreException If anything unexpected
   */
  public synchronized void configure(RevocationConfiguration config) throws RevocationStoreException{
    if (config == null) throw new NullPointerException("Revocationconfig must not be null");
    // Only the first configuration is accepted; a second call throws even when it passes the same
    // config.
    if (config_ == null) {
      config_ = config;
    } else {
      throw new RevocationStoreException("Revocation store already configured", null, getClass().getName()+":5");
    }
  }

  public DefaultRevocationSourceStore() {
  }
}
