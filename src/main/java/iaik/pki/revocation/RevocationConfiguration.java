package iaik.pki.revocation;

import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.Set;

/**
 * The global settings of revocation checking.
 */
public interface RevocationConfiguration {

  /**
   * Returns the distribution points to use for a certificate instead of those it names.
   *
   * @param cert the certificate to check
   * @param issuer the issuer of the certificate
   * @param date the date of the check
   * @return a set of {@link DistributionPoint}s, empty or null if the certificate's own are used
   */
  public Set getAlternativeDistributionPoints(X509Certificate cert, X509Certificate issuer,
    Date date);

  /**
   * Tells whether revocation information of the given type from the given uri is archived.
   *
   * @param type "crl" or "ocsp"
   * @param uri the uri the information was downloaded from
   * @return true if it is archived
   */
  public boolean archiveRevocationInfo(String type, String uri);
}
