package iaik.pki;

import iaik.logging.LogConfigurationException;
import iaik.logging.LoggerConfig;

import java.util.Properties;

/**
 * The default logging configuration: no factory name, which means the log4j factory, and no
 * properties, which means log4j's basic set-up.
 */
public class DefaultLoggerConfig implements LoggerConfig
{
  /**
   * The node id put before every message; may be null.
   */
  protected String nodeId_;

  /**
   * The log4j properties; null for the basic set-up.
   */
  protected Properties properties_;

  /**
   * The class name of the log factory; null for the log4j factory.
   */
  protected String factory_;

  /**
   * Creates the default configuration.
   */
  public DefaultLoggerConfig()
  {
  }

  /**
   * Creates a configuration with the given settings.
   *
   * @param nodeId the node id, may be null
   * @param properties the log4j properties, may be null
   * @param factory the class name of the log factory, may be null
   */
  public DefaultLoggerConfig(String nodeId, Properties properties, String factory)
  {
    nodeId_ = nodeId;
    properties_ = properties;
    factory_ = factory;
  }

  public String getNodeId()
  {
    return nodeId_;
  }

  public Properties getProperties() throws LogConfigurationException
  {
    return properties_;
  }

  public String getFactory()
  {
    return factory_;
  }
}
