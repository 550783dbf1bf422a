package iaik.pki;

import iaik.pki.pathvalidation.ValidationConfiguration;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.certstore.CertStoreConfiguration;
import iaik.pki.store.revocation.archive.ArchiveConfiguration;

/**
 * The global configuration: cert stores, archive, revocation and validation settings.
 */
public interface PKIConfiguration {

  /**
   * @return the configuration of the cert stores
   */
  public CertStoreConfiguration getCertStoreConfiguration();

  /**
   * @return the configuration of the revocation archive, null if there is none
   */
  public ArchiveConfiguration getArchiveConfiguration();

  /**
   * @return the revocation settings, never null
   */
  public RevocationConfiguration getRevocationConfiguration();

  /**
   * @return the timeout of downloads in milliseconds
   */
  public int getTimeout();

  /**
   * @return the validation settings, never null
   */
  public ValidationConfiguration getValidationConfiguration();
}
