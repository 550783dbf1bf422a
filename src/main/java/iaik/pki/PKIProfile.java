package iaik.pki;

import iaik.pki.pathvalidation.ValidationProfile;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.store.truststore.TrustStoreProfile;

/**
 * The settings of one kind of validation: the trust store, path construction, validation and
 * revocation settings.
 */
public interface PKIProfile extends ValidationProfile, RevocationProfile {

  /**
   * @return the profile of the trust store
   */
  public TrustStoreProfile getTrustStoreProfile();

  /**
   * @return true if the certificates of a validated chain are stored in the writeable cert store
   */
  public boolean getAutoAddCertificates();

  /**
   * @return true if issuer certificates are fetched through the authority info access extension
   */
  public boolean getUseAuthorityInfoAccess();
}
