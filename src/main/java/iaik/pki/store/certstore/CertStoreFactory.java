package iaik.pki.store.certstore;

import iaik.logging.TransactionId;
import iaik.pki.store.DefaultDataBaseParameters;
import iaik.pki.store.certstore.db.DBCertStoreParameters;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.certstore.directory.DirectoryCertStore;
import iaik.pki.store.certstore.ldap.DefaultLDAPCertStoreParameters;
import iaik.pki.store.certstore.ldap.LDAPCertStore;
import iaik.pki.store.certstore.memory.MemoryCertStore;
import iaik.pki.store.db2.DB2CertStore;

/**
 * Creates the cert store for a parameters object, by its type: "memory" gives a
 * {@link MemoryCertStore}, "database" a {@link DB2CertStore}, "directory" a
 * {@link DirectoryCertStore} and "ldap" an {@link LDAPCertStore}.
 */
public class CertStoreFactory {

  /**
   * Creates a cert store.
   *
   * @param params the parameters of the store
   * @param transactionId the transaction id for logging
   * @return the new store
   * @throws CertStoreException if the type is unknown or the store cannot be created
   */
  public static CertStore getInstance(CertStoreParameters params, TransactionId transactionId)
    throws CertStoreException {
    String type = params.getType();
    if ("memory".equals(type)) {
      return new MemoryCertStore(params, transactionId);
    }
    if (DefaultDataBaseParameters.DATABASE.equals(type)) {
      return new DB2CertStore((DBCertStoreParameters) params, transactionId);
    }
    if (DefaultDirectoryCertStoreParameters.DIRECTORY.equals(type)) {
      return new DirectoryCertStore((DefaultDirectoryCertStoreParameters) params, transactionId);
    }
    if (DefaultLDAPCertStoreParameters.LDAP.equals(type)) {
      return new LDAPCertStore((DefaultLDAPCertStoreParameters) params, transactionId);
    }
    throw new CertStoreException("Unknown cert store type \"" + type + "\".", null,
      "CertStoreFactory:1");
  }
}
