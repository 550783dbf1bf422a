package iaik.pki.store.cache;

import iaik.pki.utils.UtilsException;

/**
 * Creates caches.
 */
public class CacheFactory {

  /**
   * Creates a cache that holds up to <code>cacheSize</code> entries, the
   * <code>inMemoryCacheSize</code> most recently used ones firmly and the others only as long as
   * memory allows (soft references). The least recently used entries are dropped first.
   *
   * @param reserved not used; every cache is safe across threads
   * @param cacheSize the maximum number of entries
   * @param inMemoryCacheSize the number of entries held firmly, at most cacheSize
   * @return the new cache
   * @throws UtilsException not thrown by this implementation
   */
  public static Cache getInstance(boolean reserved, int cacheSize, int inMemoryCacheSize)
    throws UtilsException {
    return new LRUCache(cacheSize, inMemoryCacheSize);
  }
}
