/*
 * Supplies the factory class name, log properties and node id to LogFactory.configure.
 */
package iaik.logging;

import java.util.Properties;

public interface LoggerConfig
{
  String getNodeId();
  Properties getProperties() throws LogConfigurationException;
  String getFactory();
}
