package telnovan.es.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Strings in the server's global encoding.
 */
public class StringUtil
{
   private static String encoding = Charset.defaultCharset().name();

   public static String getEncoding()
   {
      return encoding;
   }

   /**
    set the global encoding; a name Java doesn't know is refused
    */
   public static void setEncoding(String name) throws UnsupportedEncodingException
   {
      if(!Charset.isSupported(name))
         throw new UnsupportedEncodingException(name);
      encoding = name;
   }

   public static String newString(byte[] bytes)
   {
      return new String(bytes, Charset.forName(encoding));
   }

   /**
    replace every occurrence of pattern in source; an empty pattern leaves the source as it is
    */
   public static String replace(String pattern, String replacement, String source)
   {
      if(pattern.length() == 0)
         return source;
      return source.replace(pattern, replacement);
   }
}
