package iaik.pki.revocation;

import iaik.pki.PKIRuntimeException;

import java.util.Date;

/**
 *  This class extends {@link InvalidStatus} and implements {@link RevocationStatusRevoked}.
 */
class RevokedStatus extends InvalidStatus implements RevocationStatusRevoked {

  /**
   * The time of revocation
   */
  protected Date revocationDate_;

  /**
   * The reason code
   * @see RevocationStatusRevoked
   */
  protected String revocationReason_;

  /**
   * Determine a string representation of the instance.
   */
  public String toString() {
    StringBuffer result = new StringBuffer();

    // This prefix already carries the status code, the evaluation date and "certificate revoked".
    result.append(super.toString());
    result.append(", revocation reason: ");
    result.append(getRevocationReason());
    result.append(", revocation date: ");
    result.append(getRevocationDate());

    return result.toString();
  }



  /**
   * Get the time of revocation
   */
  public Date getRevocationDate() {
    return revocationDate_;
  }



  /**
   * Get the revocation reason.<BR>
   * Possible values are the reasons contained in
   * {@link RevocationStatusRevoked#ALL_ARRAY}.
   */
  public String getRevocationReason() {
    return revocationReason_;
  }



  /**
   * Create an instance that indicates that a certificate is revoked.
   * The reason code is an index into {@link RevocationStatusRevoked#ALL_ARRAY}.
   */
  public RevokedStatus(Date date, int revocationReasonCode, Date revocationDate) {
    // The invalid reason is always INVALID_REASON_REVOKED, so getInvalidReason on a revoked status
    // returns 3.
    super(date, INVALID_REASON_REVOKED);

    // The code is an index into ALL_ARRAY: with n entries only 0 to n-1 are accepted, and -1 or n
    // throw.
    if (   (revocationReasonCode < RevocationStatusRevoked.ALL_ARRAY.length)
        && (revocationReasonCode >= 0)) {
      revocationReason_ = RevocationStatusRevoked.ALL_ARRAY[revocationReasonCode];
    } else throw new PKIRuntimeException(
      "Unexpected RevocationReasonCode " + revocationReasonCode,
      null,
      getClass().getName() + ":1"
    );

    // The revocation date is stored as given and is not checked for null.
    revocationDate_ = revocationDate;
  }

} // class RevokedStatus
