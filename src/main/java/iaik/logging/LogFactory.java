/*
 * Static entry point that picks, builds and caches one LogFactory per class loader and hands out
 * Log instances from it. configure stores a factory class name, log properties and a node id in
 * static fields. getFactory resolves the context class loader under doPrivileged and returns the
 * factory cached for it, or loads the configured class (default Log4jFactory) and caches the new
 * instance. Subclasses read the static properties and node id when constructed, so configure
 * should run before the first getFactory for a loader. releaseAll releases every cached factory
 * and empties the cache so later calls build fresh ones.
 */
package iaik.logging;

import com.brabetix.runtime.ReflectionLookup;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public abstract class LogFactory
{

  /**
   * Maps each class loader to its factory; a null loader is never stored.
   */
  protected static Hashtable factories = new Hashtable();
  protected static Properties properties_;
  protected static String node_id_;

  protected static String factory_name_;

  protected static final String DEFAULT_FACTORY = "iaik.logging.impl.Log4jFactory";

  protected static LogFactory newFactory(String factoryClass,
      ClassLoader classLoader) throws LogConfigurationException
  {
    try
    {
      if (classLoader == null)
      {
        classLoader = LogFactory.class.getClassLoader();
      }

      Class logFactoryClass = null;

      try
      {
        logFactoryClass = classLoader.loadClass(factoryClass);
        if (logFactoryClass == null)
          throw new ClassNotFoundException(factoryClass);
      }
      catch (ClassNotFoundException ex)
      {
        // If the given loader cannot find the class, retry once with the loader that loaded
        // LogFactory; when both are the same loader, rethrow.
        if (classLoader != LogFactory.class.getClassLoader())
        {
          logFactoryClass = LogFactory.class.getClassLoader().loadClass(factoryClass);
        }
        else
        {
          throw ex;
        }
      }

      // Needs a public no-argument constructor; any exception here or above is wrapped in
      // LogConfigurationException.
      return (LogFactory) logFactoryClass.newInstance();
    }
    catch (Exception e)
    {
      throw new LogConfigurationException(e);
    }
  }

  private static void cacheFactory(ClassLoader classLoader, LogFactory factory)
  {
    if (classLoader != null && factory != null)
    {
      factories.put(classLoader, factory);
    }
  }

  private static LogFactory cachedFactory(ClassLoader classLoader)
  {
    LogFactory factory = null;
    if (classLoader != null)
    {
      factory = (LogFactory) factories.get(classLoader);
    }
    return factory;
  }

  protected static ClassLoader getContextClassLoader()
      throws LogConfigurationException
  {
    ClassLoader classLoader = null;
    try
    {
      Method method = ReflectionLookup.findMethod(Thread.class,
          "getContextClassLoader", null);
      try
      {
        classLoader = (ClassLoader) method.invoke(Thread.currentThread(), null);
      }
      catch (IllegalAccessException e)
      {
        throw new LogConfigurationException(
            "Unexpected IllegalAccessException", e);
      }
      catch (InvocationTargetException e)
      {
        // A SecurityException from the call is tolerated and leaves the loader null.
        if (! (e.getTargetException() instanceof SecurityException))
        {
          throw new LogConfigurationException(
              "Unexpected InvocationTargetException", e.getTargetException());
        }
      }
    }
    catch (NoSuchMethodException e)
    {
      // If the lookup throws NoSuchMethodException, fall back to the loader of LogFactory itself.
      classLoader = LogFactory.class.getClassLoader();
    }
    return classLoader;
  }

  public static void releaseAll()
  {
    // Locking the table keeps other synchronized users out while factories are released and
    // cleared.
    synchronized (factories)
    {
      Enumeration elements = factories.elements();
      while (elements.hasMoreElements())
      {
        LogFactory factory = (LogFactory) elements.nextElement();
        factory.release();
      }
      factories.clear();
    }
  }

  public abstract void release();

  protected LogFactory()
  {
    super();
  }

  public abstract Log getInstance(String name) throws LogConfigurationException;

  public abstract Log getInstance(Class clazz) throws LogConfigurationException;

  public static synchronized Log getLog(String name)
      throws LogConfigurationException
  {
    return getFactory().getInstance(name);
  }

  public static synchronized Log getLog(Class clazz)
      throws LogConfigurationException
  {
    return getFactory().getInstance(clazz);
  }

  public static LogFactory getFactory() throws LogConfigurationException
  {
    ClassLoader classLoader = (ClassLoader) AccessController
        .doPrivileged(new ContextClassLoaderAction());

    LogFactory factory = cachedFactory(classLoader);
    if (factory != null)
    {
      return factory;
    }

    String factoryClass;

    // Without configure, the default factory class is used and a warning goes to standard error.
    if (factory_name_ != null)
    {
      factoryClass = factory_name_;
    }
    else
    {
      factoryClass = DEFAULT_FACTORY;
      System.err.println("Log system not configured! Using default!");
    }

    try
    {
      factory = newFactory(factoryClass, classLoader);
    }
    catch (SecurityException e)
    {
    }
    if (factory != null)
    {
      // A null loader is not cached, so such calls build a new factory each time.
      cacheFactory(classLoader, factory);
    }
    return factory;
  }

  public static void configure(LoggerConfig config)
      throws LogConfigurationException
  {
    if (config == null)
    {
      throw new LogConfigurationException();
    }

    factory_name_ = config.getFactory();
    properties_ = config.getProperties();
    node_id_ = config.getNodeId();
  }
}
