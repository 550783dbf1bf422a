package iaik.pki.store.truststore;

import iaik.logging.TransactionId;
import iaik.pki.store.truststore.db2truststore.DB2TrustStoreHandler;
import iaik.pki.store.truststore.directorytruststore.DirectoryTrustStoreHandler;
import iaik.pki.store.truststore.memorytruststore.MemoryTrustStoreHandler;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Creates or retrieves an instance of an object implementing the TrustStore
 * interface from a provided trustStoreProfile object.
 * 
 */
public class TrustStoreFactory 
{

  static TrustStoreFactory instance = new TrustStoreFactory();

  protected static Hashtable handlers_ = new Hashtable();

  static 
  {

    // Static initializers run in textual order, so handlers_ is already assigned here. Moving this
    // block above it would hit a null table.
    registerDefaultHandlers();
  }

  public static void reset() 
  {
    // backup user defined trust store handlers
    Hashtable handlerBackup = new Hashtable();
    for (Enumeration enumeration = handlers_.elements(); enumeration.hasMoreElements();) 
    {
      TrustStoreHandler next = (TrustStoreHandler) enumeration.nextElement();
      // Defaults are recognised by class. A user handler for a default type such as "memory"
      // survives and, being put back last, replaces the fresh default.
      if  (! ((next instanceof DirectoryTrustStoreHandler) 
                || (next instanceof DB2TrustStoreHandler) 
                || next instanceof MemoryTrustStoreHandler)) 
      {
        handlerBackup.put(next.getSupportedType(), next);
      }
    }

    removeAllHandlers();
    // The defaults are new instances, so stores cached by the old default handlers are dropped.
    registerDefaultHandlers();

    if (handlerBackup.size() > 0) 
    {
      for (Enumeration enumeration = handlerBackup.elements(); enumeration.hasMoreElements();) 
      {
        TrustStoreHandler next = (TrustStoreHandler) enumeration.nextElement();
        handlers_.put(next.getSupportedType(), next);
      }
    }
  }

  /**
   * 
   * @return a Collection of {@link iaik.pki.store.truststore.TrustStoreHandler}
   */
  public static Collection getRegisteredHanders() 
  {
    // The returned collection is a live view of the table, not a copy.
    return handlers_.values();
  }
  
  /**
   * removes the provided handlerName
   * 
   * @param handlerName
   *           the name of the trust store provider, use the constants defined
   *           in {@link TrustStoreTypes}.
   * @return true if removed OK, false otherwise
   */
  public static boolean removeTrustStoreHandler(String handlerName) {
    if (handlerName == null) {
      throw new NullPointerException("Cannot remove null from trust store handler list");
    }

    TrustStoreHandler handler = (TrustStoreHandler) handlers_.remove(handlerName);
    return (handler == null ? false : true);
  }

  /**
   * removes the provided handler
   * 
   * @param handler
   *           the handler to remove
   * @return true if removed OK, false otherwise
   */
  public static boolean removeTrustStoreHandler(TrustStoreHandler handler) {
    if (handler == null) {
      throw new NullPointerException("Cannot remove null from trust store handler list");
    }

    // Removal is by supported type, so this removes whatever handler is registered for that type,
    // even a different instance.
    TrustStoreHandler handlerRemoved = (TrustStoreHandler) handlers_.remove(handler.getSupportedType());
    return (handlerRemoved == null ? false : true);
  }

  /**
   * registers a new TrustStoreHandler
   * 
   * @param handler
   *           the handler to add
   */
  public static void addTrustStoreHandler(TrustStoreHandler handler) {
    if (handler == null) {
      throw new NullPointerException("Cannot register null as trust store handler");
    }

    // There is one handler per type; registering another for the same type replaces the earlier
    // one.
    handlers_.put(handler.getSupportedType(), handler);
  }

  /**
   * unregisters all handlers
   * 
   */
  public static void removeAllHandlers() {
    handlers_.clear();
  }

  /**
   * @param profile
   * @param tid
   * @return a trust store object implementing the {@link TrustStore}
   *         interface.
   */
  public static TrustStore getInstance(TrustStoreProfile profile, TransactionId tid) throws TrustStoreException {
    if (profile == null) {
      throw new NullPointerException("profile mustn't be null");
    }

    TrustStore store = null;

    // The handler is looked up by profile type; it then caches the store by profile id.
    if (handlers_.containsKey(profile.getType())) {
      store = ((TrustStoreHandler) handlers_.get(profile.getType())).getTrustStore(profile, tid);
    } else {
      throw new TrustStoreException("TrustStoreType not supported " + profile.getType(), null,
          "TrustStoreFactory:1");
    }

    return store;
  }

  /**
   * registers the default handlers
   */
  private static void registerDefaultHandlers() 
  {

    addTrustStoreHandler(new DirectoryTrustStoreHandler());
    addTrustStoreHandler(new DB2TrustStoreHandler());
    addTrustStoreHandler(new MemoryTrustStoreHandler());
  }

  /**
   * singleton
   * 
   */
  protected TrustStoreFactory() {
    super();
  }

}
