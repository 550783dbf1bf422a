/*
 * Wraps a byte array so it can act as a set element or map key, with equality and hash code
 * computed from its contents by library helpers rather than from its identity.
 */
package iaik.pki.utils;

import iaik.utils.CryptoUtils;
import iaik.utils.Util;

/******************************************************************************
 * Class-wrapper for a byte-array, with value based equality and hash code.
 ******************************************************************************/
public class ByteArrayContainer
{
    byte[] bytes;

    public String toString()
    {
        if (bytes!=null)
        {
            return Util.toString(bytes);
        }
        return "";
    }

    public byte[] getValue()
    {
        return bytes;
    }

    public int hashCode()
    {
        return Util.calculateHashCode(bytes);
    }

    public boolean equals(Object o)
    {
        boolean res = false;
        if (this == o)
        {
            res = true;
        } else if (o instanceof ByteArrayContainer)
        {
            res = CryptoUtils.equalsBlock(bytes, ((ByteArrayContainer)o).bytes);
        }
        return res;
    }

    /**
     * The array is stored without copying, so later changes by the caller alter equality and hash
     * code; null is refused, so construction never leaves a null array.
     */
    public ByteArrayContainer(byte[] bytes)
    {
        if (bytes==null)
        {
            throw new NullPointerException("Parameter \"value\" must not be null!");
        }
        this.bytes = bytes;
    }

}
