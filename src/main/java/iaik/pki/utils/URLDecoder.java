package iaik.pki.utils;

import iaik.logging.Log;
import iaik.logging.TransactionId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Simple utility class for url decoding, the counterpart of {@link URLEncoder}: every %XX hex
 * escape is turned back into its byte, and the bytes are read in the given charset. Other
 * characters, '+' among them, are kept as they are.
 */
public class URLDecoder {

   /**
    * Decodes the given string as UTF-8.
    *
    * @param s the string with %XX escapes
    * @return the decoded string
    * @throws IOException if an escape is malformed or the bytes are no valid UTF-8
    */
   public static String decodeUTF8(String s) throws IOException
   {
      return decode(s, "UTF-8");
   }

   /**
    * Decodes the given string as ISO-8859-1.
    *
    * @param s the string with %XX escapes
    * @return the decoded string
    * @throws IOException if an escape is malformed
    */
   public static String decodeISO8859_1(String s) throws IOException
   {
      return decode(s, "ISO-8859-1");
   }

   /**
    * Decodes the given string as UTF-8, or as ISO-8859-1 if it is no valid UTF-8.
    *
    * @param tid the transaction id for logging
    * @param s the string with %XX escapes
    * @param log the log to write to
    * @return the decoded string
    * @throws IOException if an escape is malformed
    */
   public static String decode(TransactionId tid, String s, Log log) throws IOException
   {
      try
      {
         return decodeUTF8(s);
      } catch (CharacterCodingException e)
      {
         log.info(tid, "\"" + s + "\" is no valid UTF-8. Decoding ISO-8859-1 ...", null);
         return decodeISO8859_1(s);
      }
   }

   /**
    * Decodes the %XX escapes of s into bytes, and the bytes in the given charset; characters
    * outside the escapes are taken in the same charset.
    */
   private static String decode(String s, String charset) throws IOException
   {
      Charset cs = Charset.forName(charset);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      StringBuffer sb = new StringBuffer();
      int i = 0;
      while (i < s.length())
      {
         char c = s.charAt(i);
         if (c == '%')
         {
            if (i + 2 >= s.length())
            {
               throw new IOException("Incomplete escape at position " + i + " in \"" + s + "\"");
            }
            int hi = Character.digit(s.charAt(i + 1), 16);
            int lo = Character.digit(s.charAt(i + 2), 16);
            if (hi < 0 || lo < 0)
            {
               throw new IOException("Invalid escape at position " + i + " in \"" + s + "\"");
            }
            bytes.write((hi << 4) | lo);
            i += 3;
         } else
         {
            flush(bytes, cs, sb);
            sb.append(c);
            i++;
         }
      }
      flush(bytes, cs, sb);
      return sb.toString();
   }

   /**
    * Appends the collected bytes, decoded strictly, to sb and empties the buffer.
    */
   private static void flush(ByteArrayOutputStream bytes, Charset cs, StringBuffer sb)
      throws CharacterCodingException
   {
      if (bytes.size() > 0)
      {
         sb.append(cs.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes.toByteArray())));
         bytes.reset();
      }
   }
}
