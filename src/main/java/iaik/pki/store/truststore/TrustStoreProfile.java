package iaik.pki.store.truststore;

/**
 * Provides the data to initialize an instance of
 * a TrustStore object. The id is used to identify the
 * TrustStore.
 * 
 */
public interface TrustStoreProfile {
  
  /** 
   * @return an uri 
   * @see iaik.pki.store.truststore.TrustStoreTypes  
   * @see iaik.pki.store.truststore.TrustStore
   */
  String getURI();

  /**
   * @return the trust store type as defined in {@link iaik.pki.store.truststore.TrustStoreTypes}
   */
  String getType();

  /**
   * @return the trust store id
   */
  String getId();

}
