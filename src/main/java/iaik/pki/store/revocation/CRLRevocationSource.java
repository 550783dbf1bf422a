package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.X509CRL;

/** 
 * Interface describing a <code>RevocationSource</code> of type "crl".
 * 
 * @see RevocationSource
 */
public interface CRLRevocationSource extends RevocationSource {


  /**
   * Assigns a CRL to this CRL source.
   * 
   * @param crl_ The CRL to be assigned to this CRL source.
   * @param id_ To be used for logging purposes. 
   * @throws RevocationStoreException If the CRL cannot be assigned.
   * 
   * @see RevocationSourceStore
   */
  public void setCRL(X509CRL crl_, TransactionId id_)
    throws RevocationStoreException;


  /**
   * @return Returns the <code>X509CRL</code> instance corresponding to this <code>CRLRevocationSource</code>.
   */
  public X509CRL getCRL();


}
