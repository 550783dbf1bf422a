package iaik.pki.config.plain;

import iaik.pki.config.ParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The <CODE>PlainReader</CODE> class implements a very simple config file parser.
 * You could define a config file section like this:
 * <pre>
 *      [StoreParameters]
 *      userName=myUserName
 *      passWord abcd1234
 *      #Uncomment the next line to enable the fixed numbered test keys
 *      #test_keys=true
 * </pre>
 * You could define several sections with the same name. The number of test values is not specified.
 * Comments are allowed, including comments starting with ";", "#", "".
 */
class PlainReader
{
    /**
     * The set of skipped tokens, now tokens are semicolon and pound and the empty string.
     */
    final protected static Set SKIP = new HashSet(Arrays.asList(new String[]{";","#",""}));

  /**
   * The list of section items
   */
    protected ArrayList sections_ = new ArrayList();

  /**
   * Checks if a given line contains a key/value pair.
   *
   * @param entry the entry to check
   *
   * @return true if the entry contains a key/value pair, false otherwise
   */
    private boolean isParameterLine(String entry)
    {
        // A line counts as key/value if it has '=' or a space. Any other line that is not a
        // comment or a header is dropped without notice.
        if (entry.indexOf("=") == -1 && entry.indexOf(" ") == -1)
            return false;
        else
            return true;
    }

    /**
     * Gets the parameter value of a entry containing key/value pairs.
     *
     * @param entry the the values containing entry
     *
     * @return the parameter value
     */
    private String getValue(String entry)
    {
        // '=' takes precedence over space. "a b=c" gives value "c"; "passWord abcd1234" gives
        // "abcd1234"; "user = x y" gives "x y".
        int start = entry.indexOf("=");
        if(start == -1)
        {
            // try space as key value separator
            start = entry.indexOf(" ");
        }
        return entry.substring(start + 1).trim();
    }

    /**
     * Gets the parameter key of a entry containing key/value pairs.
     *
     * @param entry the the values containing entry
     *
     * @return the parameter key
     */
    private String getKey(String entry)
    {
        // Same separator rule as getValue. "a b=c" gives key "a b", and "user = x" gives "user".
        int end = entry.indexOf("=");
        if(end == -1)
        {
            // try space as key value separator
            end = entry.indexOf(" ");
        }
        return entry.substring(0, end).trim();
    }

  /**
   * Parses the given stream.
   *
   * @param stream the stream to parse
   *
   * @throws iaik.pki.config.ParserException if the stream could not be parsed.
   */
    private void parse(InputStream stream) throws ParserException
    {
        if (stream == null)
            throw new ParserException("InputStream must not be null.", null, "PlainReader:0");

        // Read errors end parsing with a ParserException.
        try{
            // The stream is decoded with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            Section parameters = null;
            // try to read in the stream line by line
            String entry;
            while((entry = reader.readLine()) != null)
            {
                // Trimming first lets indented comments be skipped and indented headers be
                // recognised. Empty lines fail the length check, then fall through and are ignored
                // because they hold no '=' or space.
                entry = entry.trim();
                // check if the line contains a valid entry
                if(entry.length() > 0 && SKIP.contains(entry.substring(0, 1)))
                    continue;

                // Header names are stored lower-cased, so "[StoreParameters]" becomes
                // "storeparameters". A repeated header adds a further Section rather than merging,
                // and sections keep file order.
                if(entry.startsWith("[") && entry.endsWith("]"))
                {
                    // start new parameter section, because new section begins
                    parameters = new Section(entry.substring(1, entry.length() - 1).toLowerCase());
                    // insert parameters into section list
                    sections_.add(parameters);
                }
                // should be a parameter key/value line, read in data and put into the current section;
                // the line is not empty, but it is not a new section row!!!
                else if (isParameterLine(entry))
                {
                    // A key/value line before the first header has no section to go to.
                    if (parameters == null)
                        throw new ParserException("Parameter line before the first section.", null, "PlainReader:2");
                    parameters.setParameter(getKey(entry), getValue(entry));
                }
            }
        } catch(IOException ioe) {
            throw new ParserException("Error while reading the configuration.", ioe, "PlainReader:1");
        }
    }

    /**
     * Gets the first found section with the the given name.
     * Section names are matched case insensitive.
     *
     * @param sectionName the name of the section
     *
     * @return null if no section with that name is defined, the definition else
     */
    public Section getSection(String sectionName)
    {
        if(sectionName == null)
            throw new NullPointerException("Section name must not be null.");

        //search section names in list
        for(int i = 0; i < sections_.size(); i++)
        {
            Section section = (Section)sections_.get(i);
            // Stored names are already lower case; lowering the argument as well makes the match
            // case-insensitive. The first match in file order wins.
            if(section.getName().toLowerCase().equals(sectionName.toLowerCase()))
                return section;
        }

        return null;
    }

    /**
     * Gets all sections with the the given name.
     * Section names are matched case insensitive.
     *
     * @param sectionName the name of the section
     *
     * @return the sections with that name, an empty array if none is defined
     */
    public Section[] getSections(String sectionName)
    {
        if(sectionName == null)
            throw new NullPointerException("Section name must not be null.");

        Vector sections = new Vector();
        //collect all sections with that name
        for(int i = 0; i < sections_.size(); i++)
        {
            Section section = (Section)sections_.get(i);
            if(section.getName().toLowerCase().equals(sectionName.toLowerCase()))
                sections.add(section);
        }

        // Sections keep file order; the array is empty when no section matches.
        Section[] ret = new Section[sections.size()];
        sections.copyInto(ret);

        return ret;
    }

    /**
     * Reads the given stream and creates a new reader.
     *
     * @param stream the input stream holding the configuration parameters
     *
     * @throws iaik.pki.config.ParserException if the stream could not be parsed.
     */
    public PlainReader(InputStream stream) throws ParserException
    {
        super();

        // The whole stream is parsed here, so lookups afterwards never read input.
        parse(stream);
    }
}
