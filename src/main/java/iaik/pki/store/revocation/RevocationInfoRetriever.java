package iaik.pki.store.revocation;

import iaik.logging.TransactionId;

import java.util.Collection;

/** 
 * Interface used by <code>RevocationSourceStore</code> to update
 * the revocation sources.
 * 
 */
public interface RevocationInfoRetriever {


  /**
   * Sets the timeout for Revocation Info retrieval. 
   * @param timeout The new timeout in milliseconds.
   */
  public void setTimeout(int timeout);


  /**
   * Updates the revocation information in the given revocation source.
   * 
   * 
   * @param  rs_           The revocation source to be updated.
   * @param requestSupplementalData_ Supplemental data of the request to be submitted.
   * @param  id_           To be used for logging purposes.
   * @throws RevocationStoreException
   */
  public void update(RevocationSource rs_, Collection requestSupplementalData_, TransactionId id_)
    throws RevocationStoreException;


}
