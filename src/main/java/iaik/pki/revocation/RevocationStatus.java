package iaik.pki.revocation;

import java.util.Collection;
import java.util.Date;

/**
 * The revocation status of a certificate.
 */
public interface RevocationStatus {

  /**
   * @return "Valid", "Invalid" or "Unknown"
   */
  public String getStatusCode();

  /**
   * @return the {@link iaik.pki.store.revocation.RevocationInfo}s the status is based on; may be
   *   null
   */
  public Collection getRevocationInfoList();

  /**
   * @return the date the status was evaluated for
   */
  public Date getDate();
}
