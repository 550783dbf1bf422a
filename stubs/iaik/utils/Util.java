// Stand-in for the outside toolkit: small byte and stream utilities.
package iaik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.Streams;

/**
 * Static helpers for byte arrays and streams.
 */
public class Util {

  private Util() {
  }

  /**
   * Reads a stream to its end.
   *
   * @param in the stream
   * @return all bytes read
   * @throws IOException if reading fails
   */
  public static byte[] readStream(InputStream in) throws IOException {
    return Streams.readAll(in);
  }

  /**
   * @param b the bytes, may be null
   * @return a hash code over the content
   */
  public static int calculateHashCode(byte[] b) {
    return Arrays.hashCode(b);
  }

  /**
   * @param b the bytes
   * @return lower-case hex, bytes separated by ':'
   */
  public static String toString(byte[] b) {
    return toString(b, ":");
  }

  /**
   * @param b the bytes
   * @param separator put between two bytes
   * @return lower-case hex, two digits a byte
   */
  public static String toString(byte[] b, String separator) {
    return toString(b, 0, b.length, separator);
  }

  /**
   * @param b the bytes
   * @param off first byte
   * @param len number of bytes
   * @param separator put between two bytes
   * @return lower-case hex, two digits a byte
   */
  public static String toString(byte[] b, int off, int len, String separator) {
    StringBuffer sb = new StringBuffer();
    for (int i = off; i < off + len; i++) {
      if (i > off) {
        sb.append(separator);
      }
      sb.append(Hex.toHexString(b, i, 1));
    }
    return sb.toString();
  }

  /**
   * @param i a number
   * @return its hex text
   */
  public static String toString(int i) {
    return Integer.toHexString(i);
  }
}
