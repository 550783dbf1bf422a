package iaik.pki.store.truststore.directorytruststore;

import iaik.logging.TransactionId;
import iaik.pki.store.truststore.AbstractTrustStoreHandler;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreTypes;

public class DirectoryTrustStoreHandler extends AbstractTrustStoreHandler {
  /**
   * Creates a <code>TrustStore</code> implementation for the specified profile.
   * 
   * @param profile
   *          <code>TrustStoreProfile</code> to create <code>TrustStore</code>
   *          implementation for.
   * @param tid
   *          The <code>TransactionId</code> for this operation.
   * @return the created <code>TrustStore</code> implementation.
   * @exception TrustStoreException
   *              if <code>profile</code> doesn't denote a type supported by
   *              this handler or initialization fails.
   */
  protected TrustStore createNewStore(TrustStoreProfile profile,
      TransactionId tid) throws TrustStoreException {
    // No cache wrapper, unlike the DB2 handler: the store keeps its own fingerprint table in
    // memory, filled once when it is constructed.
    return (new DirectoryTrustStore(profile, tid));
  }

  /**
   * Returns the type of <code>TrustStoreProfile</code>s handled by this
   * handler class.
   * 
   * @return the type of <code>TrustStoreProfile</code>s handled by this
   *         handler class.
   */
  public String getSupportedType() {
    // Must equal the type DirectoryTrustStore checks in its constructor, or every store creation
    // fails.
    return TrustStoreTypes.DIRECTORY;
  }

}
