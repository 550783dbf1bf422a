package iaik.pki.store.certinfo;

import iaik.pki.store.certstore.CertStore;

/**
 * Creates cert info stores.
 */
public class CertInfoStoreFactory {

  /**
   * Creates a cert info store that searches the given cert stores for issuers.
   *
   * @param certStores the cert stores, may be empty
   * @return the new store
   */
  public static CertInfoStore getInstance(CertStore[] certStores) {
    return new DefaultCertInfoStore(certStores);
  }
}
