/*
 * Static helpers that look up one key in a Section and turn its text into a boolean, long, int or
 * String. When a required key is absent, each helper throws a ParserException naming the key and
 * the section, with code PlainConfigFactory:0. When an optional key is absent, it returns a
 * fallback instead: false, -1, -1 or null. The class is abstract and its methods are protected
 * static, so they are reached from subclasses or from this package.
 */
package iaik.pki.config.plain;

import iaik.pki.config.ParserException;

/**
 * The <CODE>PlainParamReader</CODE> class implements read methods for reading primitive types.
 */
abstract class PlainParamReader
{
    protected static boolean readBoolean(Section parameters, String key, boolean optional) throws ParserException
    {
        // The value is looked up twice, once for this null check and once for the conversion
        // below; every helper here follows that pattern.
        if (parameters.getParameter(key) == null)
        {
            if (optional)
                return false;
            else
                throw new ParserException(new StringBuffer("Parameter ").append(key).append(" of section ").append(parameters.getName()).append(" must not be null.").toString(), null, "PlainConfigFactory:0");
        }
        // Boolean.valueOf gives true only for "true" in any letter case, so "yes" or "1" quietly
        // becomes false rather than raising an error.
        return (Boolean.valueOf(parameters.getParameter(key))).booleanValue();
    }

    protected static long readLong(Section parameters, String key, boolean optional) throws ParserException
    {
        if (parameters.getParameter(key) == null)
        {
            // An optional missing long comes back as -1, the same value an explicit "-1" in the
            // section would produce.
            if (optional)
                return -1;
            else
                throw new ParserException(new StringBuffer("Parameter ").append(key).append(" of section ").append(parameters.getName()).append(" must not be null.").toString(), null, "PlainConfigFactory:0");
        }
        long ret = 0;
        try
        {
          // The whole string must be a decimal long with an optional sign, so "10 " or "1e3" falls
          // into the catch and yields code PlainConfigFactory:1.
          ret = Long.parseLong(parameters.getParameter(key));
        }
        catch(NumberFormatException e)
        {throw new ParserException(new StringBuffer("Parameter ").append(key).append(" of section ").append(parameters.getName()).append(" must is not a valid long value.").toString(), null, "PlainConfigFactory:1");}
        return ret;
    }

    /**
     * With rejectNegative set, 0 is accepted and only values below 0 are rejected. A missing optional
     * key still returns -1 even when rejectNegative is set.
     */
    protected static int readInt(Section parameters, String key, boolean optional, boolean rejectNegative) throws ParserException
    {
        if (parameters.getParameter(key) == null)
        {
            if (optional)
                return -1;
            else
            throw new ParserException(new StringBuffer("Parameter ").append(key).append(" of section ").append(parameters.getName()).append(" must not be null.").toString(), null, "PlainConfigFactory:0");
        }
        int ret = 0;
        try
        {
          // The negative check sits inside the try, but its ParserException is not a
          // NumberFormatException, so it passes the catch unchanged with code :1. Unparsable text
          // gets code :2 instead: "-5" with rejectNegative gives :1, while "abc" gives :2.
          ret = Integer.parseInt(parameters.getParameter(key));
          //if rejectNegative check if value is smaller than zero
          if (rejectNegative)
            if (ret < 0)
                throw new ParserException(new StringBuffer("Parameter ").append(key).append(" of section ").append(parameters.getName()).append(" must not be negative.").toString(), null, "PlainConfigFactory:1");
        }
        catch(NumberFormatException nfe)
        {
            throw new ParserException(new StringBuffer("Parameter ").append(key).append(" of section ").append(parameters.getName()).append(" must is not a valid integer.").toString(), null, "PlainConfigFactory:2");
        }
        return ret;
    }

    protected static String readString(Section parameters, String key, boolean optional) throws ParserException
    {
        // Only readString accepts a null section, and it returns null for it even when the key is
        // required.
        if(parameters == null)
            return null;
        if (parameters.getParameter(key) == null)
        {
            if (optional)
                return null;
            else
                throw new ParserException(new StringBuffer("Parameter ").append(key).append(" of section ").append(parameters.getName()).append(" must not be null.").toString(), null, "PlainConfigFactory:0");
        }
        // The stored text is returned as is, so an empty value counts as present and does not
        // trigger the required-key error.
        return parameters.getParameter(key);
    }
}
