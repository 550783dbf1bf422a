/*
 * Checks an LRU cache from the factory that holds two entries: reading one entry makes the other
 * least recently used, so a third entry evicts it, and removal returns the value and clears the
 * key.
 */
package iaik.pki.store.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CacheFactoryTest {

  /** The cache keeps at most its size, dropping the least recently used entry. */
  @Test
  public void dropsLeastRecentlyUsedBeyondItsSize() throws Exception {
    Cache cache = CacheFactory.getInstance(false, 2, 1);
    cache.addToCache("a", "A");
    cache.addToCache("b", "B");
    assertEquals("A", cache.getFromCache("a"));
    // Reading "a" just before left "b" least recently used, so this third entry evicts "b" and
    // keeps "a".
    cache.addToCache("c", "C");
    assertNull(cache.getFromCache("b"));
    assertEquals("A", cache.getFromCache("a"));
    assertEquals("C", cache.getFromCache("c"));
    assertEquals("C", cache.removeFromCache("c"));
    assertNull(cache.getFromCache("c"));
  }
}
