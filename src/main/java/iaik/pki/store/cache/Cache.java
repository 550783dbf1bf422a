package iaik.pki.store.cache;

/**
 * A bounded cache, safe across threads.
 */
public interface Cache {

  /**
   * Adds a value; the oldest entries are dropped when the cache is full.
   *
   * @param key the key
   * @param value the value
   */
  public void addToCache(Object key, Object value);

  /**
   * @param key the key
   * @return the value, or null if there is none
   */
  public Object getFromCache(Object key);

  /**
   * @param key the key
   * @return the value removed, or null if there was none
   */
  public Object removeFromCache(Object key);
}
