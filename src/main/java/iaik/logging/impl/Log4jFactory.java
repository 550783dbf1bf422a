/*
 * Log4j-backed factory that configures Log4j when constructed and caches one Log4JCategoryLog
 * wrapper per name or class.
 */
package iaik.logging.impl;

import iaik.logging.Log;
import iaik.logging.LogConfigurationException;
import iaik.logging.LogFactory;

import java.util.Hashtable;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

public final class Log4jFactory extends LogFactory
{
  /**
   * Keys are String names and Class objects, kept apart so a name and a class get separate
   * wrappers.
   */
  private Hashtable loggers = new Hashtable();

  public void release()
  {
    loggers.clear();
  }

  public Log getInstance(String name) throws LogConfigurationException
  {
    Log logger = (Log) loggers.get(name);
    if(logger != null)
      return logger;

    logger = new Log4JCategoryLog(Category.getInstance(name));
    // The node id is copied at creation; cached loggers keep it even if configure later changes
    // it.
    logger.setNodeId(LogFactory.node_id_);
    loggers.put(name,logger);
    return logger;
  }

  public Log getInstance(Class clazz) throws LogConfigurationException
  {
    Log logger = (Log) loggers.get(clazz);
    if(logger != null)
      return logger;

    logger = new Log4JCategoryLog(Category.getInstance(clazz));
    logger.setNodeId(LogFactory.node_id_);
    loggers.put(clazz,logger);
    return logger;
  }

  public Log4jFactory()
  {
    // Missing or empty properties fall back to Log4j's basic console setup; otherwise the static
    // properties from configure drive Log4j.
    if(LogFactory.properties_ == null || LogFactory.properties_.isEmpty())
    {
      BasicConfigurator.configure();
      System.err.println("No Log4j properties! Using BasicConfigurator!");
    }
    else
    {
      PropertyConfigurator.configure(LogFactory.properties_);
    }
  }
}
