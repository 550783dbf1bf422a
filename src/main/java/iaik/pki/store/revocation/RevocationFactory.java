package iaik.pki.store.revocation;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.Configurator;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.cache.Cache;
import iaik.pki.store.cache.CacheFactory;
import iaik.pki.store.revocation.archive.Archive;
import iaik.pki.utils.UtilsException;
import iaik.utils.RFC2253NameParserException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Collection;
import java.util.Hashtable;

/** 
 * The <code>RevocationFactory</code> is a singleton factory to create and return <code>RevocationSourceStore</code>
 * instances. It also supports creation of <code>RevocationInfo</code>.
 * <p>
 * The <code>RevocationFactory</code> also contains methods to create <code>RevocationSource</code>s and <code>SupplementalRevocationSources</code> instances.
 * <p>
 * <code>RevocationSourceStore</code>s are configurable using a <code>RevocationConfiguration</code>.
 * 
 * @see DefaultRevocationSourceStore
 * @see RevocationConfiguration
 * @see RevocationSource
 * @see RevocationSourceStore
 * @see SupplementalRevocationSources
 * @see RevocationInfo
 * 
 */
public class RevocationFactory  {

  /** 
   * Logging facility.
   * 
   */
  protected static Log log_ = 
    LogFactory.getLog("pki");                     


  /** 
   * The configured revocation source store.
   * 
   */
  protected RevocationSourceStore revocationSourceStore_;


  /** 
   * The amount of in memory caching wanted.
   * 
   */
  protected static int inMemoryCacheSize_;


  /** 
   * The cache size to be used by the revocation source store cache. 
   * 
   */
  protected static int cacheSize_;


  /** 
   * Property key for the in memory cache size.
   * 
   */
  public static final String IN_MEMORY_KEY = "RevocationFactory.InMemoryCacheSize";
  
  
  /**
   * Property key for the cache size.
   * 
   */
  public static final String CACHE_KEY = "RevocationFactory.CacheSize";  
 
  
  /**
   * The default CACHE SIZE in memory.
   * 
   */
  public static final int CACH_IN_MEMORY_SIZE = 5;

  
  /**
   * The default CACHE SIZE.
   * 
   */
  public static final int CACHE_SIZE = 10;
  
  
  /**
   * Created lazily by getInstance.
   */
  protected static RevocationFactory instance_ = null;


  static {
    // Both sizes are read once at class load. The defaults are 10 and 5 when the properties are
    // absent.
    cacheSize_ = Configurator.getPKIPropertyAsInt(CACHE_KEY, CACHE_SIZE);
  
    inMemoryCacheSize_ = Configurator.getPKIPropertyAsInt(IN_MEMORY_KEY, CACH_IN_MEMORY_SIZE);
  }

  
  /**
   * Creates a new <code>RevocationInfo</code> instance.
   * 
   * @param cert_  The certificate for which the RevocationSources are noted in this RevocationInfo instance.
   * @param revcationSources_ The <code>RevocationSource</code> instances.
   * @return returns a new <code>RevocationInfo</code> instance for the given certificate.  
   * 
   * @see DefaultRevocationInfo
   */
  public RevocationInfo createRevocationInfo(X509Certificate cert_, Collection revcationSources_) {
    return new DefaultRevocationInfo(cert_, revcationSources_);
  }
  
  
  /**
   * Creates a new <code>RevocationInfo</code> instance containing the given RevocationSource for the certificate.
   * 
   * @param cert_  The certificate for which the RevocationSource is noted in this RevocationInfo instance.
   * @param revcationSource_ The <code>RevocationSource</code> instance.
   * @return returns a new <code>RevocationInfo</code> instance for the given certificate.  
   * 
   * @see DefaultRevocationInfo
   */
  public RevocationInfo createRevocationInfo(X509Certificate cert_, RevocationSource revcationSource_) {
    return new DefaultRevocationInfo(cert_, revcationSource_);
  }
  
  
  /**
   * Creates a new <code>SupplementalRevocationSources</code> instance.
   * 
   * @param supplementalOnly  Passed on to the new instance.
   * @return returns a new <code>SupplementalRevocationSources</code> instance.  
   * 
   * @see SupplementalRevocationSources
   */
  public SupplementalRevocationSources createSupplementalRevocationSources(boolean supplementalOnly) {
    return new SupplementalRevocationSources(supplementalOnly);
  }


  /**
   * Creates the supplemental revocation sources for precomputed CRLs and OCSP responses, in the
   * tables the status checkers look them up in. A CRL is put under the RFC 2253 name of its
   * issuer followed by the reason flags of a distribution point without reasons, -1 (e.g.
   * <code>"CN=Test CA,O=Test,C=AT-1"</code>); of two CRLs of one issuer the newer one is kept. An
   * OCSP response is put under its index in the array; the OCSP checker takes the first response
   * that answers for the certificate.
   *
   * @param crls the CRLs, may be null
   * @param ocspResponses the OCSP responses, may be null
   * @param supplementalOnly <code>true</code> if only these sources are to be used (nothing is
   *   downloaded)
   * @param tid to be used for logging purposes
   * @return the supplemental revocation sources, both tables set (maybe empty)
   * @throws RevocationStoreException if the issuer name of a CRL cannot be read, or an OCSP
   *   response is not a successful basic response
   */
  public SupplementalRevocationSources createSupplementalRevocationSources(X509CRL[] crls,
    OCSPResponse[] ocspResponses, boolean supplementalOnly, TransactionId tid)
    throws RevocationStoreException {
    Hashtable crlSources = new Hashtable();
    for (int i = 0; crls != null && i < crls.length; i++) {
      CRLRevocationSource source = (CRLRevocationSource)createRevocationSource("pki:dummy", "crl");
      source.setCRL(crls[i], tid);
      String key;
      try {
        key = ((Name)crls[i].getIssuerDN()).getRFC2253String() + "-1";
      } catch (RFC2253NameParserException e) {
        throw new RevocationStoreException("Cannot read the issuer name of a CRL", e,
          getClass().getName() + ":2");
      }
      RevocationSource old = (RevocationSource)crlSources.get(key);
      if (old == null || old.getTime().before(source.getTime())) {
        crlSources.put(key, source);
      }
    }
    Hashtable ocspSources = new Hashtable();
    for (int i = 0; ocspResponses != null && i < ocspResponses.length; i++) {
      OCSPRevocationSource source =
        (OCSPRevocationSource)createRevocationSource("pki:dummy", "ocsp");
      source.setOCSPResponse(ocspResponses[i], tid);
      ocspSources.put(new Integer(i), source);
    }
    SupplementalRevocationSources sources = new SupplementalRevocationSources(supplementalOnly);
    sources.setCrlRevocationSources(crlSources);
    sources.setOcspRevocationSources(ocspSources);
    return sources;
  }
 
 
  /**
   * Creates a new <code>RevocationSource</code> instance.
   * 
   * @param uri_  The uri of the source.
   * @param type_ The type of the source, "crl" or "ocsp".
   * @return returns a new <code>RevocationSource</code> instance for the given uri.  
   * @throws RevocationStoreException If the type is not supported.
   *  
   * @see RevocationSource
   */
  public RevocationSource createRevocationSource(String uri_, String type_)
    throws RevocationStoreException {
    // Both arguments are checked before the type, so a null type throws NullPointerException
    // rather than RevocationStoreException.
    if (uri_ == null)
      throw new NullPointerException("uri mustn't be null");

    if (type_ == null)
      throw new NullPointerException("type mustn't be null");
    // The type must match "crl" or "ocsp" exactly and case-sensitively. Any other value is
    // rejected.
    if ("crl".equals(type_))
      return new CRLRevocationSourceImpl(uri_);
    else
      if ("ocsp".equals(type_))
        return new OCSPRevocationSourceImpl(uri_);
    else
      throw new RevocationStoreException("Revocation type not supported", null,
        getClass().getName() + ":1");
  }


  /** 
   * Configures the revocation subsystem.
   * 
   * @param  config_            The revocation configuration.
   * @param  archive_           The archive, <code>null</code> disables archiving.
   * @param  timeout            The timeout for downloading revocation data.
   * @param  id_                To be used for logging purposes.
   * @throws RevocationStoreException 
   */
  public synchronized void configure(RevocationConfiguration config_, Archive archive_,
    int timeout, TransactionId id_) throws RevocationStoreException {
    if (config_ == null)
      throw new NullPointerException("Revocation config must not be null.");

    if (archive_ == null)
      log_.info(id_,"Archiving disabled",null);
    
    Cache cache = null;
    try {
      // A cache failure does not abort configuration. The cache stays null and the store is built
      // without it.
      cache = CacheFactory.getInstance(false,cacheSize_,inMemoryCacheSize_);
    } catch (UtilsException e) {
      log_.warn(id_,"Can't initialize the cache, caching disabled",e);
    }

    RevocationInfoRetriever crlRetriever;
    RevocationInfoRetriever ocspRetriever;
    RevocationSourceStore store = new DefaultRevocationSourceStore();
    // This is a lexicographic string comparison. For example, "1.4.2" sorts before "1.5" and
    // selects the retrievers of this package.
    if (System.getProperty("java.version").compareTo("1.5") < 0) {
      crlRetriever = new CRLRetriever();
      ocspRetriever = new OCSPRetriever();
    } else {
      crlRetriever = new iaik.pki.store.revocation.j15.CRLRetriever();
      ocspRetriever = new iaik.pki.store.revocation.j15.OCSPRetriever();
    }
    // One timeout in milliseconds applies to both retrievers; a negative value is rejected by
    // them.
    crlRetriever.setTimeout(timeout);
    ocspRetriever.setTimeout(timeout);
    // The keys must equal the types reported by RevocationSource.getType, "crl" and "ocsp".
    store.setRetriever(crlRetriever, "crl");
    store.setRetriever(ocspRetriever, "ocsp");
    // The caching store wraps the plain store. Configuration and the archive, null included, are
    // applied to the wrapper, which replaces the factory's store only once configured.
    RevocationSourceStore caching = new CachingRevocationSourceStore(store, cache, null);
    caching.configure(config_);
    caching.setArchive(archive_);
    revocationSourceStore_ = caching;
    log_.debug(id_,"Revocation factory successfully configured.",null);
  }


  /**
   * Returns the configured <code>RevocationSourceStore</code>.
   * 
   * @return The revocation source store.
   *
   * @throws RevocationStoreException If the factory has not been configured yet.
   */
  public synchronized RevocationSourceStore getRevocationSourceStore()
    throws RevocationStoreException {

    // Throws until configure has completed at least once.
    if (revocationSourceStore_ == null)
      throw new RevocationStoreException("Revocation source store not yet configured.",
        null,getClass().getName()+":1");

    return revocationSourceStore_;
   
  }


  /**
   * Returns the singleton RevocationFactory
   * 
   * @return the Singleton revocation factory for creational purposes
   */
  public static RevocationFactory getInstance(TransactionId id_) {

    // The instance is checked again inside the lock, so two threads racing past the first check
    // still create only one instance.
    if (instance_ == null) { 
      synchronized (RevocationFactory.class) {
	if (instance_ == null) {	  
          instance_ = new RevocationFactory();
        }
      } 
    }
				
    return instance_;				
  }


   
  /**
   * Protected constructor of the singleton.
   * 
   */
  protected RevocationFactory() {
    
  }


}
