package iaik.pki.store.certinfo;

/**
 * A link to the issuer of a certificate, with the status of the signature check.
 */
class DefaultCertIssuer extends DefaultCertInfo implements CertIssuer {

  /**
   * The status: 0 unknown, 2 verified, -1 failed.
   */
  protected int status_;

  DefaultCertIssuer(DefaultCertInfo issuer, int status) {
    super(issuer);
    status_ = status;
  }

  public int getStatus() {
    return status_;
  }

  public void setStatus(int status) {
    status_ = status;
  }
}
