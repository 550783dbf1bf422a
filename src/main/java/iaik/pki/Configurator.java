package iaik.pki;

import iaik.logging.LogFactory;
import iaik.logging.LoggerConfig;
import iaik.logging.TransactionId;

import java.util.Properties;

/**
 * Global initialisation of the library, and the process-wide PKI properties (such as cache sizes)
 * that the stores read when their classes are loaded.
 */
public class Configurator {

  /**
   * The PKI properties.
   */
  protected static Properties properties_ = new Properties();

  /**
   * Whether {@link #init} succeeded.
   */
  protected static boolean configured_;

  /**
   * Configures logging and the {@link PKIFactory}.
   *
   * @param config the global configuration
   * @param loggerConfig the logging configuration
   * @param transactionId the transaction id for logging
   * @throws PKIException if the configuration cannot be used
   */
  public static synchronized void init(PKIConfiguration config, LoggerConfig loggerConfig,
    TransactionId transactionId) throws PKIException {
    LogFactory.configure(loggerConfig);
    PKIFactory.getInstance().configure(config, transactionId);
    configured_ = true;
  }

  /**
   * @return true if {@link #init} succeeded
   */
  public static boolean isConfigured() {
    return configured_;
  }

  /**
   * Sets a PKI property.
   *
   * @param name the name of the property
   * @param value the value
   */
  public static void setPKIProperty(String name, String value) {
    properties_.setProperty(name, value);
  }

  /**
   * Returns a PKI property as int.
   *
   * @param name the name of the property
   * @param defaultValue the value if the property is not set or no int
   * @return the value
   */
  public static int getPKIPropertyAsInt(String name, int defaultValue) {
    try {
      return Integer.parseInt(properties_.getProperty(name, "").trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Returns a PKI property as long.
   *
   * @param name the name of the property
   * @param defaultValue the value if the property is not set or no long
   * @return the value
   */
  public static long getPKIPropertyAsLong(String name, long defaultValue) {
    try {
      return Long.parseLong(properties_.getProperty(name, "").trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
