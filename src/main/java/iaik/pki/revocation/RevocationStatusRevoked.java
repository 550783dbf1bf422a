package iaik.pki.revocation;

import java.util.Date;

/**
 * The status of a revoked certificate.
 */
public interface RevocationStatusRevoked extends RevocationStatus {

  /**
   * The names of the revocation reasons, indexed by the CRL reason code of RFC 5280 (7 is not
   * used).
   */
  public static final String[] ALL_ARRAY = {"unspecified", "keyCompromise", "cACompromise",
    "affiliationChanged", "superseded", "cessationOfOperation", "certificateHold", "unused",
    "removeFromCRL", "privilegeWithdrawn", "aACompromise"};

  /**
   * @return the name of the revocation reason, one of {@link #ALL_ARRAY}
   */
  public String getRevocationReason();

  /**
   * @return the date the certificate was revoked
   */
  public Date getRevocationDate();
}
