package iaik.pki.store.certinfo;

/**
 * The issuer of a certificate: the issuer's info together with the status of the link from the
 * certificate to it.
 */
public interface CertIssuer extends CertInfo {

  /**
   * @return the status of the link, 0 if the signature of the certificate has
   *   not been checked with this issuer's key, 2 if it was verified, -1 if that failed
   */
  public int getStatus();

  /**
   * @param status the status of the link
   */
  public void setStatus(int status);
}
