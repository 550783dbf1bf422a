// Stand-in for the outside toolkit: the certificate status of an OCSP single response.
package iaik.x509.ocsp;

import java.util.Date;

/**
 * Good, revoked (with time and optional reason) or unknown.
 */
public class CertStatus {

  /** The certificate is not revoked. */
  public static final int GOOD = 0;
  /** The certificate is revoked. */
  public static final int REVOKED = 1;
  /** The responder does not know the certificate. */
  public static final int UNKNOWN = 2;

  private final int status_;
  private final Date time_;
  private final int reason_;

  CertStatus(int status, Date revocationTime, int reason) {
    status_ = status;
    time_ = revocationTime;
    reason_ = reason;
  }

  /**
   * @return {@link #GOOD}, {@link #REVOKED} or {@link #UNKNOWN}
   */
  public int getCertStatus() {
    return status_;
  }

  /**
   * @return the revocation time, or null if not revoked
   */
  public Date getRevocationTime() {
    return time_;
  }

  /**
   * @return the CRLReason value of a revocation, or -1 if absent
   */
  public int getRevocationReason() {
    return reason_;
  }

  /**
   * @return the status as text
   */
  public String toString() {
    return status_ == GOOD ? "good" : status_ == UNKNOWN ? "unknown"
        : "revoked at " + time_ + (reason_ >= 0 ? ", reason " + reason_ : "");
  }
}
