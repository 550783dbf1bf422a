package iaik.pki.store.truststore;

import iaik.logging.TransactionId;

/**
 * Creates an object implementing the TrustStore interface from a given
 * TrustStoreProfile.
 * <p>
 * NOTE: When delivering the same TrustStore for different TrustStoreProfile instances, make sure
 * that TrustStore implementation is thread-safe.
 * </p>
 * <p>
 * NOTE: The same TrustStore object must be delivered on every call, if every call is for the same
 * TrustStoreProfile (the same TrustStoreProfile id is used to identify the TrustStore). This is
 * mostly only relevant, if the TrustStoreHandler returns TrustStore implementations that are not
 * thread-safe.
 * </p>
 * 
 */
public interface TrustStoreHandler {

  /**
   * @param prof
   * @param tid
   * @return a trust store object implementing the {@link TrustStore} interface.
   * @throws TrustStoreException
   */
  TrustStore getTrustStore(TrustStoreProfile prof, TransactionId tid) throws TrustStoreException;

  /**
   * the supported type as defined in {@link iaik.pki.store.truststore.TrustStoreTypes}
   * 
   * @return the supported type
   */
  String getSupportedType();

}
