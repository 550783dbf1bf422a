package iaik.pki.config;

import iaik.logging.TransactionId;
import iaik.pki.PKIConfiguration;
import iaik.pki.PKIProfile;
import iaik.pki.config.plain.PlainConfigFactory;
import iaik.pki.config.plain.PlainProfileLoader;
import iaik.pki.config.xml.XMLConfigLoader;
import iaik.pki.config.xml.XMLProfileLoader;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads configurations and profiles with the loader registered for their format.
 */
public class ConfigurationFactory {

  /**
   * The configuration loaders by format.
   */
  protected static Hashtable configLoaders_ = new Hashtable();

  /**
   * The profile loaders by format.
   */
  protected static Hashtable profileLoaders_ = new Hashtable();

  static {
    ConfigLoader[] configLoaders = {new XMLConfigLoader(), new PlainConfigFactory()};
    for (int i = 0; i < configLoaders.length; i++) {
      configLoaders_.put(configLoaders[i].getType(), configLoaders[i]);
    }
    ProfileLoader[] profileLoaders = {new XMLProfileLoader(), new PlainProfileLoader()};
    for (int i = 0; i < profileLoaders.length; i++) {
      profileLoaders_.put(profileLoaders[i].getType(), profileLoaders[i]);
    }
  }

  /**
   * Reads a configuration.
   *
   * @param transactionId the transaction id for logging
   * @param type the format, e.g. "xml"
   * @param in the configuration
   * @return the configuration
   * @throws ParserException if there is no loader for the format, or the configuration cannot
   *   be read
   */
  public static PKIConfiguration getPKIConfiguration(TransactionId transactionId, String type,
    InputStream in) throws ParserException {
    ConfigLoader loader = (ConfigLoader) configLoaders_.get(type);
    if (loader == null) {
      throw new ParserException("No configuration loader for type \"" + type + "\".", null,
        "ConfigurationFactory:1");
    }
    return loader.getPKIConfiguration(transactionId, in);
  }

  /**
   * Reads a profile.
   *
   * @param transactionId the transaction id for logging
   * @param type the format, e.g. "xml"
   * @param in the profile
   * @return the profile
   * @throws ParserException if there is no loader for the format, or the profile cannot be read
   */
  public static PKIProfile getPKIProfile(TransactionId transactionId, String type, InputStream in)
    throws ParserException {
    ProfileLoader loader = (ProfileLoader) profileLoaders_.get(type);
    if (loader == null) {
      throw new ParserException("No profile loader for type \"" + type + "\".", null,
        "ConfigurationFactory:2");
    }
    return loader.getPKIProfile(transactionId, in);
  }
}
