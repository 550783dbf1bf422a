package iaik.pki.revocation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The status of a certificate whose revocation status could not be determined.
 */
public interface RevocationStatusUnknown extends RevocationStatus {

  /**
   * All reasons why a status is unknown.
   */
  public static final Set ALL = Collections.unmodifiableSet(new HashSet(Arrays.asList(
    new String[] {"CertificateOnHold", "ServiceError", "ServiceUnavailable", "Unspecified",
      "NoServiceConfigured"})));

  /**
   * @return why the status is unknown, one of {@link #ALL}
   */
  public String getUnknownReason();
}
