package iaik.pki.store.truststore;

import iaik.logging.TransactionId;

import java.util.Hashtable;

/**
 * Base class for all TrustStoreHandlers.
 * 
 */
public abstract class AbstractTrustStoreHandler implements TrustStoreHandler {

  
  /**
   *  a Hashtable containing the already initialized TrustStores
   *  TrustStoreIds are the keys
   */
  protected Hashtable stores_ = new Hashtable();
  
  abstract public String getSupportedType();

  public TrustStore getTrustStore(TrustStoreProfile prof, TransactionId tid) throws TrustStoreException {

    if (prof == null) {
      throw new NullPointerException("profile mustn't be null");
    }
    
    // The profile type must equal getSupportedType() exactly.
    if (!prof.getType().equals(getSupportedType())) {
      throw new TrustStoreException("Cannot handle this trust store type", 
          null,
          this.getClass().getName()+":1"); 
    }
    
    // Stores are cached by profile id. A later profile with the same id gets the first store, even
    // if its URI differs.
    if (stores_.containsKey(prof.getId())) {
      return (TrustStore) stores_.get(prof.getId());
    }
    
    TrustStore store = createNewStore(prof, tid);
    stores_.put(prof.getId(), store);
    
    return store;
  }
  
  /**
   * @param prof
   * @param tid 
   * @return a new TrustStore implementation (not yet initialized)
   * @throws TrustStoreException
   */
  protected abstract TrustStore createNewStore(TrustStoreProfile prof,TransactionId tid) throws TrustStoreException;

  protected AbstractTrustStoreHandler() {
  }

}
