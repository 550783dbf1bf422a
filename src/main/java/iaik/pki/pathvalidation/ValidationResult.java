package iaik.pki.pathvalidation;

import iaik.pki.revocation.RevocationStatus;

import java.security.PublicKey;
import java.util.Collection;
import java.util.List;

/**
 * The result of a chain validation.
 */
public interface ValidationResult {

  /**
   * @return "VALID" or "INVALID"
   */
  public String getStatus();

  /**
   * @return why the chain is invalid ("CERTIFICATE EXPIRED", "CERTIFICATE NOT YET VALID",
   *   "CHAINING", "REVOCATION" or "EXTENSIONS"), null if it is valid
   */
  public String getFailedReason();

  /**
   * @return the index in the chain of the certificate that failed, 0 for the leaf (also 0 if
   *   the chain is valid)
   */
  public int getIndex();

  /**
   * @return the working public key: of the leaf if the chain is valid
   */
  public PublicKey getPublicKey();

  /**
   * @return the valid policy tree, null if there is none
   */
  public PolicyTree getPolicyTree();

  /**
   * @return the chaining mode used, "chain" or "pkix"
   */
  public String getChainingMode();

  /**
   * @return the X509Certificates of the chain
   */
  public List getCertificateChain();

  /**
   * @return the revocation infos the result is based on, never null
   */
  public Collection getRevocationInfos();

  /**
   * @return the revocation status of the certificate that failed revocation checking, or null
   */
  public RevocationStatus getRevocationStatus();
}
