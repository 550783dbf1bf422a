package iaik.pki;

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
