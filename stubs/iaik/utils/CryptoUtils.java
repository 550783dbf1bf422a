// Stand-in for the outside toolkit: byte array comparison.
package iaik.utils;

import java.util.Arrays;

/**
 * Static crypto helpers.
 */
public class CryptoUtils {

  private CryptoUtils() {
  }

  /**
   * @param a first array, may be null
   * @param b second array, may be null
   * @return true if both have the same content (or both are null)
   */
  public static boolean equalsBlock(byte[] a, byte[] b) {
    return Arrays.equals(a, b);
  }
}
