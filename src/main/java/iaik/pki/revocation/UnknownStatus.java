package iaik.pki.revocation;

import iaik.pki.PKIRuntimeException;

import java.util.Date;

/**
 * This class extends {@link BaseRevocationStatus} and implements
 * {@link RevocationStatusUnknown}.
 */
class UnknownStatus extends BaseRevocationStatus
  implements RevocationStatusUnknown {

  /**
   * The reason code indicating why the status is unknown
   * @see RevocationStatusUnknown
   */
  protected String unknownReason_;

  /**
   * Get the reason code indicating why the status is unknown.<BR>
   * Possible values are the reason codes contained in
   * {@link RevocationStatusUnknown#ALL}.
   */
  public String getUnknownReason() {
    return unknownReason_;
  }



  /**
   * This method gets the status code of the instance.
   */
  public String getStatusCode() {
    return "Unknown";
  }



  /**
   * Create an instance with an unknown revocation status.
   */
  public UnknownStatus(
    Date date,
    String unknownReason
  ) {
    // The superclass constructor rejects a null date with a NullPointerException before the reason
    // code is checked.
    super(date);

    // Only codes listed in RevocationStatusUnknown.ALL are accepted, so getUnknownReason returns a
    // listed code; any other value throws.
    if (!RevocationStatusUnknown.ALL.contains(unknownReason)) {
      throw new PKIRuntimeException(
        "Got invalid Unknown reason code: " + unknownReason,
        null,
        getClass().getName() + ":1"
      );
    }

    unknownReason_ = unknownReason;
  }

} // class UnknownStatus
