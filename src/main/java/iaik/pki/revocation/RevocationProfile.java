package iaik.pki.revocation;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

/**
 * The revocation settings of a profile.
 */
public interface RevocationProfile {

  /**
   * @param cert the certificate to check
   * @return the types of revocation service to ask, in order ("crl", "ocsp")
   */
  public String[] getPreferredServiceOrder(X509Certificate cert);

  /**
   * Returns the maximum age of revocation information from the given uri: a negative value means
   * it is always fetched anew, 0 that it is used until its next update, a positive value the age
   * in milliseconds.
   *
   * @param uri the uri of the revocation information
   * @return the maximum age in milliseconds
   */
  public long getMaxRevocationAge(String uri);

  /**
   * @return the hash algorithm of the certificate ids in OCSP requests; null means SHA-1
   */
  public AlgorithmID getOCSPRequestHashAlgorithm();
}
