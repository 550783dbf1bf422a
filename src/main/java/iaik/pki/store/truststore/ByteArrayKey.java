package iaik.pki.store.truststore;

import iaik.pki.PKIRuntimeException;

import java.util.Arrays;

/**
 * Some containers require a byte[] to be wrapped
 * into something that is hashable. This class 
 * does that.
 * 
 *
 */
public class ByteArrayKey implements Cloneable {

  byte[] bytes;
  
  public Object clone() {
    ByteArrayKey clone = null;
    try {
      clone = (ByteArrayKey) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new PKIRuntimeException("Cloning failed", e, 
          this.getClass().getName()+":1");
    }
    // The copy keeps a stored clone unchanged when the original is later reset or its array
    // modified.
    byte[] clonedBytes = new byte[bytes.length];
    System.arraycopy(bytes, 0, clonedBytes, 0, bytes.length);
    clone.bytes = clonedBytes;
    return clone;
  }
  
  
  /**
   * Standard hashcode
   * @return
   */
  public int hashCode() {
    // Only the first three bytes count, so the array needs at least three bytes. For example,
    // {1,2,3} gives 8|8|6|1 = 15. Arrays that share these bytes collide and are told apart by
    // equals.
    return bytes[0] << 3 | bytes[1] << 2 | bytes[2] << 1 | bytes[0];
  }
  
  /**
   * Standard equals()
   * @param obj
   * @return
   */
  public boolean equals(Object obj) {
    if (obj instanceof ByteArrayKey) {
      return Arrays.equals(((ByteArrayKey) obj).get(), get());
    } else {
      return false;
    }
  }
  
  /**
   * Sets the byteArray to be wrapped
   * @param b
   */
  public void set(byte[] b) {
    bytes = b;
  }
  
  /**
   * Returns the wrapped bytearray
   * @return
   */
  public byte[] get() {
    return bytes;
  }

  /**
   * Standard constructor
   * @param bytes
   */
  public ByteArrayKey(byte[] bytes) {
    this.bytes = bytes;
  }

}
