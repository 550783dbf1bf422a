package iaik.pki.config;

import iaik.logging.TransactionId;
import iaik.pki.PKIProfile;

import java.io.InputStream;

/**
 * Reads a {@link PKIProfile} in one format.
 */
public interface ProfileLoader {

  /**
   * Reads the profile.
   *
   * @param transactionId the transaction id for logging
   * @param in the profile
   * @return the profile
   * @throws ParserException if the profile cannot be read
   */
  public PKIProfile getPKIProfile(TransactionId transactionId, InputStream in)
    throws ParserException;

  /**
   * @return the format, e.g. "xml"
   */
  public String getType();
}
