package iaik.pki.config;

import iaik.logging.TransactionId;
import iaik.pki.PKIConfiguration;

import java.io.InputStream;

/**
 * Reads a {@link PKIConfiguration} in one format.
 */
public interface ConfigLoader {

  /**
   * Reads the configuration.
   *
   * @param transactionId the transaction id for logging
   * @param in the configuration
   * @return the configuration
   * @throws ParserException if the configuration cannot be read
   */
  public PKIConfiguration getPKIConfiguration(TransactionId transactionId, InputStream in)
    throws ParserException;

  /**
   * @return the format, e.g. "xml"
   */
  public String getType();
}
