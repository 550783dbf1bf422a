package iaik.pki.store.cache;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded cache that drops the least recently used entries; only the most recently used ones
 * are held firmly, the others by soft references.
 */
class LRUCache implements Cache {

  /**
   * The entries, least recently used first; values are the cached objects or soft references to
   * them.
   */
  protected LinkedHashMap entries_ = new LinkedHashMap(16, 0.75f, true);

  /**
   * The maximum number of entries.
   */
  protected int cacheSize_;

  /**
   * The number of entries held firmly.
   */
  protected int inMemoryCacheSize_;

  LRUCache(int cacheSize, int inMemoryCacheSize) {
    cacheSize_ = cacheSize;
    inMemoryCacheSize_ = inMemoryCacheSize;
  }

  public synchronized void addToCache(Object key, Object value) {
    entries_.put(key, value);
    arrange();
  }

  public synchronized Object getFromCache(Object key) {
    Object value = entries_.get(key);
    if (value instanceof SoftReference) {
      value = ((SoftReference) value).get();
      if (value == null) {
        entries_.remove(key);
        return null;
      }
      entries_.put(key, value);
      arrange();
    }
    return value;
  }

  public synchronized Object removeFromCache(Object key) {
    Object value = entries_.remove(key);
    return (value instanceof SoftReference) ? ((SoftReference) value).get() : value;
  }

  /**
   * Drops the oldest entries beyond the cache size and holds all but the newest
   * {@link #inMemoryCacheSize_} entries by soft references.
   */
  protected void arrange() {
    int soft = entries_.size() - inMemoryCacheSize_;
    int drop = entries_.size() - cacheSize_;
    for (Iterator iter = entries_.entrySet().iterator(); iter.hasNext() && soft > 0; soft--, drop--) {
      Map.Entry entry = (Map.Entry) iter.next();
      if (drop > 0) {
        iter.remove();
      } else if (!(entry.getValue() instanceof SoftReference)) {
        entry.setValue(new SoftReference(entry.getValue()));
      }
    }
  }
}
