package iaik.pki.utils;

/**
 * Parses JDBC url to determine the database type
 */
public class DBTypeParser
{

    public static final String SEPARATOR = ":";

    /**
     * Will extract the protocol type from the given JDBC url,
     * e.g. "jdbc:oracle:thin:" would return "oracle".
     * 
     * @param jdbcUrl
     *            the JDBC to check for the type of the connection
     * @return the type as a string defined directly in the JDURL string
     *         immediately following the first occurrence of ":" after
     *         "jdbc:...".
     */
    static public String parseJDBCUrl(String jdbcUrl)
    {
        /*
         * we assume: the connections type is defined directly in the JDURL
         * string immediately following the first occurrence of ":" after jdbc
         */
        if (jdbcUrl == null)
        {
            throw new NullPointerException("JDBC Url must not be null");
        }
        String instanceType = null;
        // Returns the text between the first and second colon: "jdbc:oracle:thin:" gives "oracle",
        // "jdbc:mysql" (no second colon) gives null, and "jdbc::x" gives "".
        int indexStart = jdbcUrl.indexOf(SEPARATOR);

        if (indexStart >= 0)
        {
            indexStart = indexStart + 1;
            int indexEnd = jdbcUrl.indexOf(SEPARATOR, indexStart);
            // indexStart is at least 1 here, so any found colon satisfies this test.
            if (indexEnd > 0)
            {
                instanceType = jdbcUrl.substring(indexStart, indexEnd);
            }
        }
        return instanceType;
    }

    /**
     * Hidden for internal purpose only. All methods in this class are
     * static.
     */
    protected DBTypeParser()
    {
        // no instance needed.
    }
}
