package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;

import java.util.Date;

/** 
 * Interface describing a <code>RevocationSource</code> of type "ocsp".
 * <p>
 * <b>Note:</b> If multiple fields of the response are needed, use
 *              <code>getBasicResponse()</code> to get them all at once.
 * 
 * @see RevocationSource
 */
public interface OCSPRevocationSource extends RevocationSource {


  /** 
   * Returns the archive cutoff of the OCSP-Responder
   * taken from the contained OCSP response.
   * <p>
   * 
   * @return The archive cutoff. <code>null</code> if not present.
   */
  Date getArchiveCutoff();


  /** 
   * This method gives you quick access to the fields of the encoded OCSPResponse.
   * Use this method to get the fields of the OCSPResponse if multiple fields of the basic response are needed.
   * <p>
   * @return   The basic OCSP-Response.
   */
  BasicOCSPResponse getBasicResponse();


  /** 
   * Assigns an OCSP response to this source.
   *
   * @param  response_  The OCSP-Response to be assigned to this source.
   * @param  id_        To be used for logging purposes.
   * 
   * @throws RevocationStoreException If the OCSP response cannot be assigned.
   */
  void setOCSPResponse(OCSPResponse response_, TransactionId id_)
   throws RevocationStoreException;


  /**
   * @return Returns the <code>OCSPResponse</code>.
   */
  OCSPResponse getOCSPResponse();


}
