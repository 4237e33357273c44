package telnovan.es.util;

import java.nio.charset.StandardCharsets;

public class URLUtil
{
   // what a URL path holds as it is, beside letters and digits
   private static final String PATH_CHARS = "-._~!$&'()*+,;=:@";

   /**
    the parent path: /a/b/c -> /a/b, /a -> /; every input ends at /
    */
   public static String getParent(String url)
   {
      int slash = url.lastIndexOf('/');
      if(slash <= 0)
         return "/";
      return url.substring(0, slash);
   }

   /**
    percent-encode (UTF-8) what a URL path can't hold; keepSlashes leaves the slashes as they are
    */
   public static String encode(String url, boolean keepSlashes)
   {
      StringBuffer sb = new StringBuffer();
      byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
      for(int iii=0; iii<bytes.length; iii++)
      {
         char c = (char)(bytes[iii] & 0xff);
         if((c < 128 && Character.isLetterOrDigit(c)) || PATH_CHARS.indexOf(c) > -1 ||
            (keepSlashes && c == '/'))
            sb.append(c);
         else
            sb.append('%').append(String.format("%02X", (int)c));
      }
      return sb.toString();
   }
}
