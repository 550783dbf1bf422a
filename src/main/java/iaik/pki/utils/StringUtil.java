package iaik.pki.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A class used to provide some simple string manipulation methods to avoid
 * the usage of externals.
 */
public class StringUtil
{

    /**
     * Literal, left-to-right, non-overlapping replacement: replacing "aa" in "aaa" with "b" gives
     * "ba".
     */
    public static String replaceAll(String original, String toReplace, String replacement)
    {
        StringBuffer replaced = new StringBuffer();
        int startIndex = 0;
        int changeStart = 0;
        int changeLen = toReplace.length();
        while (changeStart > -1)
        {
            changeStart = original.indexOf(toReplace, startIndex);
            if (changeStart > -1)
            {
                replaced.append(original.substring(startIndex, changeStart));
                replaced.append(replacement);
                // Moves just past the match, so the inserted replacement text is never scanned
                // again.
                startIndex += changeStart - startIndex + changeLen;            
            }
        }
        
        replaced.append(original.substring(startIndex, original.length()));
        
        return replaced.toString();
    }
    
    /**
     * Only the first character of findChar is counted.
     */
    public static int attributeCount(String string, String findChar) {
        int count = 0;
        for (int i=0;i<string.length();i++) 
        { 
            if (string.charAt(i) == findChar.charAt(0)) 
            {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Returns true if the String is <code>null</code>, otherwise
     * <code>false</code>.
     * 
     * @param string
     *            The String to check.
     * @return true if the String is <code>null</code>, otherwise
     *         <code>false</code>.
     */
    public static boolean isAnEmptyString(String string)
    {
        // The empty string "" returns false; only null counts as empty.
        return string == null;
    }
    
    /**
     * Splits a string by an attribute.
     * @param string String to be spliited
     * @param attribute Attribute to be used for splitting
     * @return A String-Array (length depends on the occurence of the attribute) with the splited 
     * components of the string or <code>null</code> if the attribute is not contained in the 
     * string.
     */
	public static String[] splitStringByAttribute(String string, String attribute) {
		//Check string is contain attribute
		if (string.indexOf(attribute) == -1) {
			// Returns null, not an empty array, when the attribute does not occur.
			return null;
		} 
		List separatorPositions = new ArrayList();
		// The start marker lies one attribute length before index 0, so the first piece begins at 0.
		separatorPositions.add(new Integer(-attribute.length()));
		int attributeLength = attribute.length();
		int lastAttribute = string.lastIndexOf(attribute);
		
		for (int i=0; i <= lastAttribute - attributeLength; i++) {
			if (string.substring(i, i+attributeLength).equalsIgnoreCase(attribute)) {
				separatorPositions.add(new Integer(i));
				// matches do not overlap, and each piece starts after the whole attribute
				i += attributeLength - 1;
			}
		}
		// The scan stops before lastAttribute, so that position is added here exactly once.
		separatorPositions.add(new Integer(lastAttribute));
		separatorPositions.add(new Integer(string.length()));
		int emptyPieceCount = 0;

		// Pieces between adjacent markers; empty ones are dropped below. "a,,b," split on ","
		// gives ["a", "b"], and ",," gives an empty array.
		String[] split = new String[separatorPositions.size() - 1];
		for (int j = 0; j < separatorPositions.size() - 1; j++) {
			split[j] = string.substring(((Integer) separatorPositions.get(j)).intValue() + attributeLength,
					((Integer) separatorPositions.get(j + 1)).intValue());
			if (split[j].equals("")) {
			    emptyPieceCount ++;	    
			}
		}
		//Remove empty strings
		String[] newSplit = new String[split.length - emptyPieceCount];
		int k = 0;
		for (int j = 0; j < split.length; j++) {
		  if (!(split[j].equals(""))) {
		      newSplit[k] = split[j];
		      k++;
		  }
		}

		
		return newSplit;
	}
    
}
