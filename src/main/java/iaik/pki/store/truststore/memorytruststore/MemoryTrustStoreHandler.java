/*
 * Registers the in-memory store under TrustStoreTypes.MEMORY; each call creates a new, empty
 * MemoryTrustStore for the profile, which holds only certificates added afterwards.
 */
package iaik.pki.store.truststore.memorytruststore;

import iaik.logging.TransactionId;
import iaik.pki.store.truststore.AbstractTrustStoreHandler;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreTypes;

public class MemoryTrustStoreHandler extends AbstractTrustStoreHandler {
  public String getSupportedType() {
    return TrustStoreTypes.MEMORY;
  }
  protected TrustStore createNewStore(TrustStoreProfile profile,TransactionId tid) 
          throws TrustStoreException {
    return (new MemoryTrustStore(profile, tid));
  }
  
}
