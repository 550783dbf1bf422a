// Stand-in for the outside toolkit: an input stream carrying ASN.1 data.
package iaik.utils;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A stream of ASN.1 encoded data; reads pass through to the wrapped stream.
 */
public class ASN1InputStream extends FilterInputStream {

  /**
   * @param in the stream to read from
   */
  public ASN1InputStream(InputStream in) {
    super(in);
  }
}
