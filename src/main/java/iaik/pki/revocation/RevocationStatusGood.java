package iaik.pki.revocation;

import java.util.Date;

/**
 * The status of a certificate that is not revoked.
 */
class RevocationStatusGood extends BaseRevocationStatus {

  /**
   * This method gets the status code of the instance.
   */
  public String getStatusCode() {
    return "Valid";
  }

  /**
   * Create an instance with a valid revocation status.
   */
  public RevocationStatusGood(Date date) {
    super(date);
  }
}
