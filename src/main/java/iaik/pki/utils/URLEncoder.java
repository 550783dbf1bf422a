package iaik.pki.utils;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.BitSet;

/**
 * Simple utility class for url encoding. The String is converted to bytes in the given
 * charset; every byte that is not a safe character is written as a %XX hex escape.
 *
 */
public class URLEncoder {

   /**
    * Indexed by byte value. Input is encoded byte by byte and no bit above 127 is set, so every
    * non-ASCII byte is escaped.
    */
   private static BitSet safeChars = new BitSet(256);
   
   static
   {
      // create all numbers,  the ascii range from A - Z and their lower case variants.
      for (int i=97;i<=122;i++)
      {
         safeChars.set(i);
      }
      for (int i=65;i<=90;i++)
      {
         safeChars.set(i);
      }
      for (int i=48;i<=57;i++)
      {
         safeChars.set(i);
      }
      
      //
      // Now set all other "safe" characters
      //
      
      safeChars.set('$');
      safeChars.set('-');
      safeChars.set('_');
      safeChars.set('.');
      
      // "reserved"
      safeChars.set('+');
      safeChars.set('!');
      safeChars.set('*');
      safeChars.set('\'');
      safeChars.set('(');
      safeChars.set(')');
      safeChars.set(',');
      
      //additional set for urls
      safeChars.set(';');
      safeChars.set('/');
      safeChars.set('?');
      safeChars.set(':');
      safeChars.set('@');
      safeChars.set('=');
      safeChars.set('&');
      
   }
   
   
   /**
    * Always writes exactly two upper-case hex digits: 10 gives "%0A", 228 gives "%E4".
    */
   private static void writeHexEscape(int nextChar, StringWriter s)
   {
      s.write('%');
      String hex = Integer.toHexString(nextChar).toUpperCase();
      // Pads single-digit values with a leading 0.
      if (hex.length()<2)
      {
         s.write('0');         
      } else
      {
         s.write(hex.charAt(hex.length()-2));
      }         
      s.write(hex.charAt(hex.length()-1));      
   }
   
   /**
    * Internal function to write a char. Will check the safety of the character and write a
    * hex-chars or a plain one
    * @param nextChar
    * @param s
    */
   private static void writeChar(int nextChar, StringWriter s)
   {
      // nextChar is a byte value from 0 to 255 read from the stream.
      if (safeChars.get(nextChar))
      {
         s.write(nextChar);          
      } else
      {
         writeHexEscape(nextChar, s);
      }      
   }
   
   /**
    * Will url encode the provided string given the charset to decode the byte contents to.
    * @param clearTextUrl
    * @param urlCharset
    * @return the url encoded string
    */
   public static String encode(String clearTextUrl, String urlCharset) throws UnsupportedEncodingException
   {
      // The charset fixes the bytes that get escaped: "ä" in UTF-8 becomes "%C3%A4". An unknown
      // charset name throws UnsupportedEncodingException.
      byte[] urlContents = clearTextUrl.getBytes(urlCharset);
      ByteArrayInputStream urlContentsStream = new ByteArrayInputStream(urlContents);
      StringWriter s = new StringWriter();
      int nextChar = urlContentsStream.read();
      while (nextChar>=0)
      {         
         writeChar(nextChar, s);
         nextChar = urlContentsStream.read();
      }
      return s.toString();      
   }
   
}
