package iaik.pki.pathvalidation;

import iaik.pki.revocation.TrustResult;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Tells whether the signer of revocation information is trusted, and with which key its
 * signature is verified.
 */
public class TrustResultImpl implements TrustResult {

  /**
   * Whether the signer is trusted.
   */
  protected boolean trusted_;

  /**
   * The key to verify the signature with.
   */
  protected PublicKey publicKey_;

  /**
   * The revocation infos the result is based on.
   */
  protected Collection revocationInfoList_ = new ArrayList();

  /**
   * Creates a result.
   *
   * @param trusted whether the signer is trusted
   * @param publicKey the key to verify the signature with
   */
  public TrustResultImpl(boolean trusted, PublicKey publicKey) {
    trusted_ = trusted;
    publicKey_ = publicKey;
  }

  public boolean isCertificateTrusted() {
    return trusted_;
  }

  public PublicKey getPublicKey() {
    return publicKey_;
  }

  public Collection getRevocationInfoList() {
    return revocationInfoList_;
  }

  /**
   * @param revocationInfoList the revocation infos the result is based on; null means none
   */
  public void setRevocationInfoList(Collection revocationInfoList) {
    revocationInfoList_ = (revocationInfoList == null) ? new ArrayList() : revocationInfoList;
  }
}
