/*
 * Registers the DB2-backed store under TrustStoreTypes.DB2; each store created for a profile is a
 * DB2TrustStore wrapped in a TrustStoreCache, so callers reach the database through that cache.
 */
package iaik.pki.store.truststore.db2truststore;

import iaik.logging.TransactionId;
import iaik.pki.store.truststore.AbstractTrustStoreHandler;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreCache;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreTypes;

public class DB2TrustStoreHandler extends AbstractTrustStoreHandler {

	protected TrustStore createNewStore(TrustStoreProfile profile,
			TransactionId tid) throws TrustStoreException {
		return new TrustStoreCache(new DB2TrustStore(profile, tid));
	}

	public String getSupportedType() {
		return TrustStoreTypes.DB2;
	}

}
