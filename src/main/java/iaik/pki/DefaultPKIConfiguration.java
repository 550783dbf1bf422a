package iaik.pki;

import iaik.pki.pathvalidation.ChainingModes;
import iaik.pki.pathvalidation.ValidationConfiguration;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.DefaultDataBaseParameters;
import iaik.pki.store.certstore.CertStoreConfiguration;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.revocation.archive.ArchiveConfiguration;
import iaik.pki.store.revocation.archive.ArchiveParameter;
import iaik.x509.X509Certificate;

import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The default global configuration. Besides the cert stores it serves as the revocation, the
 * validation and, once an archive is set, the archive configuration.
 */
public class DefaultPKIConfiguration implements PKIConfiguration, CertStoreConfiguration,
  RevocationConfiguration, ValidationConfiguration, ArchiveConfiguration {

  /**
   * The parameters of the cert stores.
   */
  protected CertStoreParameters[] certStoreParameters_;

  /**
   * The type of the archive, null if there is none.
   */
  protected String archiveType_;

  /**
   * The parameters of the archive.
   */
  protected ArchiveParameter archiveParameters_;

  /**
   * Whether all revocation information is archived.
   */
  protected boolean doArchiveAll_;

  /**
   * The (type, uri) pairs of the revocation information that is archived.
   */
  protected Set archiveRevocationInfos_ = new HashSet();

  /**
   * The chaining mode, "pkix" or "chain".
   */
  protected String chainingMode_ = ChainingModes.PKIX_MODE;

  /**
   * The timeout of downloads in milliseconds.
   */
  protected int timeout_ = 120000;

  /**
   * Creates a configuration with the given cert stores and default settings: chaining mode
   * "pkix", a timeout of 120000 ms, no archive.
   *
   * @param certStoreParameters the parameters of the cert stores
   */
  public DefaultPKIConfiguration(CertStoreParameters[] certStoreParameters) {
    certStoreParameters_ = certStoreParameters;
  }

  public CertStoreConfiguration getCertStoreConfiguration() {
    return this;
  }

  public CertStoreParameters[] getParameters() {
    return certStoreParameters_;
  }

  public ArchiveConfiguration getArchiveConfiguration() {
    return (archiveType_ == null) ? null : this;
  }

  /**
   * Sets the archive.
   *
   * @param type the type of the archive, "database"
   * @param parameters the parameters of the database
   */
  public void setArchive(String type, DefaultDataBaseParameters parameters) {
    archiveType_ = type;
    archiveParameters_ = parameters;
  }

  public String getType() {
    return archiveType_;
  }

  public ArchiveParameter getArchiveParameters() {
    return archiveParameters_;
  }

  public RevocationConfiguration getRevocationConfiguration() {
    return this;
  }

  /**
   * @return an empty set: the certificates' own distribution points are used
   */
  public Set getAlternativeDistributionPoints(X509Certificate cert, X509Certificate issuer,
    Date date) {
    return Collections.EMPTY_SET;
  }

  public boolean archiveRevocationInfo(String type, String uri) {
    return doArchiveAll_ || archiveRevocationInfos_.contains(new TypeUriKey(type, uri));
  }

  /**
   * @param doArchiveAll whether all revocation information is archived
   */
  public void setDoArchiveAll(boolean doArchiveAll) {
    doArchiveAll_ = doArchiveAll;
  }

  /**
   * Has the revocation information of the given type from the given uri archived.
   *
   * @param type "crl" or "ocsp"
   * @param uri the uri the information is downloaded from
   */
  public void setArchiveRevocationInfo(String type, String uri) {
    archiveRevocationInfos_.add(new TypeUriKey(type, uri));
  }

  public int getTimeout() {
    return timeout_;
  }

  /**
   * @param timeout the timeout of downloads in milliseconds
   */
  public void setTimeout(int timeout) {
    timeout_ = timeout;
  }

  public ValidationConfiguration getValidationConfiguration() {
    return this;
  }

  public String getChainingMode(java.security.cert.X509Certificate trustAnchor) {
    return chainingMode_;
  }

  /**
   * @param chainingMode "pkix" or "chain"
   */
  public void setChainingMode(String chainingMode) {
    chainingMode_ = chainingMode;
  }

  /**
   * @return null: no domain parameters are configured
   */
  public AlgorithmParameterSpec getPublicKeyParamsAsSpec(
    java.security.cert.X509Certificate trustAnchor) {
    return null;
  }

  /**
   * @return null: no domain parameters are configured
   */
  public java.security.cert.X509Certificate getPublicKeyParamsAsCert(
    java.security.cert.X509Certificate trustAnchor) {
    return null;
  }
}
