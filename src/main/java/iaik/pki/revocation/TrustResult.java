package iaik.pki.revocation;

import java.security.PublicKey;
import java.util.Collection;

/**
 * Tells whether the signer of revocation information is trusted.
 */
public interface TrustResult {

  /**
   * @return true if the signer is trusted
   */
  public boolean isCertificateTrusted();

  /**
   * @return the key to verify the signature with
   */
  public PublicKey getPublicKey();

  /**
   * @return the revocation infos the result is based on, never null
   */
  public Collection getRevocationInfoList();
}
