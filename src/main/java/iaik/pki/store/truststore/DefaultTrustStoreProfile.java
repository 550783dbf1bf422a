package iaik.pki.store.truststore;

/**
 * A default implementation of the 
 * {@link iaik.pki.store.truststore.TrustStoreProfile}
 * (immutable).
 * 
 */
public class DefaultTrustStoreProfile implements TrustStoreProfile {

  /** see {@link iaik.pki.store.truststore.TrustStoreProfile#getURI()} */
  protected String uri_ = null;
  /** see {@link iaik.pki.store.truststore.TrustStoreProfile#getType()} */
  protected String type_ = null;
  /** see {@link iaik.pki.store.truststore.TrustStoreProfile#getId()} */
  protected String id_ = null;
  
  public String getURI() {
    return uri_;
  }

  public String getType() {
    return type_;
  }
  
  public String getId() {
    return id_;
  }
  
  /**
   * Constructs and initializes an instance of this TrustStoreProfile. 
   * @param id every trust store is associated
   *           with an id, such as the X509 CRLExtension.ISSUING_DISTRIB_POINT.
   *           For default trust stores, for example, the issuers of the
   *           certificates to trust could be used to identify the trust stores.
   *           (not null)
   * @param type the trust store type as defined in TrustStoreTypes
   * @param uri an uri 
   * @see iaik.pki.store.truststore.TrustStoreTypes  
   * @see iaik.pki.store.truststore.TrustStore
   */
  public DefaultTrustStoreProfile(String id, String type, String uri) {
    super();
    
    if (id == null) {
      throw new NullPointerException("Trust store id must not be null.");
    }
    
    if (type == null) {
      throw new NullPointerException("Trust store type must not be null.");
    } 
    
    // The three type constants are compile-time constants, so ALL holds them even though it is
    // declared above them.
    if (!(TrustStoreTypes.ALL.contains(type))) {
      throw new IllegalArgumentException("Unsupported trust store type: \"" + type + "\".");
    }
    
    // Only a memory trust store may have a null uri; every other type needs one.
    if (uri == null && !(type.equals(TrustStoreTypes.MEMORY))) {
      throw new IllegalArgumentException("Trust store uri must not be null "
          + "for trust store type \"" + type + "\"");
    }

    // Fields are set only after every check has passed, and this class offers no setters.
    id_ = id;
    type_ = type;
    uri_ = uri;
  }
}
