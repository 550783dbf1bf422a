package iaik.pki.revocation;

import iaik.pki.PKIRuntimeException;

import java.util.Date;

/**
 * This class extends {@link BaseRevocationStatus}.
 */
class InvalidStatus extends BaseRevocationStatus {

  /**
   * The reason code indicating why the certificate is invalid
   */
  protected int invalidReason_;

  /**
   * Determine a string representation of the instance.
   */
  public String toString() {
    StringBuffer buf = new StringBuffer();
    
    buf.append(super.toString());
    buf.append(", reason: ");

    // The constructor admits only these three codes, so one case always matches.
    switch (getInvalidReason()) {
      case INVALID_REASON_NOT_VALID_YET:
        buf.append("certificate not valid yet");
        break;
      case INVALID_REASON_EXPIRED:
        buf.append("certificate expired");
        break;
      case INVALID_REASON_REVOKED:
        buf.append("certificate revoked");
        break;
    }

    return buf.toString();
  }
  

  /**
   * Get the reason code why the certificate is invalid.<BR>
   * Possible values are <TT>INVALID_REASON_NOT_VALID_YET,
   * INVALID_REASON_EXPIRED</TT> and <TT>INVALID_REASON_REVOKED</TT>,
   * which are defined in {@link InvalidStatus}.
   */
  public int getInvalidReason() {
    return invalidReason_;
  }



  /**
   * This method gets the status code of the instance.
   */
  public String getStatusCode() {
    return "Invalid";
  }



  /**
   * Create an instance with an invalid revocation status.
   */
  public InvalidStatus(Date date, int invalidReason) {
    // The superclass rejects a null date before the reason is checked.
    super(date);

    // Only 1, 2 and 3 are accepted, and any other code throws; subclasses such as RevokedStatus
    // must pass one of these constants.
    if (invalidReason == INVALID_REASON_REVOKED
      || invalidReason == INVALID_REASON_EXPIRED
      || invalidReason == INVALID_REASON_NOT_VALID_YET) {
      invalidReason_ = invalidReason;
    } else throw new PKIRuntimeException(
      "Internal error, got invalid certificate status code",
      null,
      getClass().getName() + ":2"
    );
  }



  /**
   * Indicates that a certificate is <B>revoked</B>.
   */
  public static final int INVALID_REASON_REVOKED = 3;
  /**
   * Indicates that a certificate is <B>expired</B>.
   */
  public static final int INVALID_REASON_EXPIRED = 2;
  /**
   * Indicates that a certificate is <B>not yet valid</B>.
   */
  public static final int INVALID_REASON_NOT_VALID_YET = 1;

} // class InvalidStatus
