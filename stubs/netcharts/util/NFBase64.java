/* Stand-in for the charting library's NFBase64 (not served by any registry): Base64 text, done by java.util.Base64. */
package netcharts.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class NFBase64
{
   public static String encode(String s)
   {
      return new String(encode(s.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
   }

   public static byte[] encode(byte[] bytes)
   {
      return Base64.getEncoder().encode(bytes);
   }

   public static String decode(String s) throws IOException
   {
      try
      {
         return new String(decode(s.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.UTF_8);
      }
      catch(IllegalArgumentException e)
      {
         throw new IOException("bad base64 input: " + e.getMessage());
      }
   }

   public static byte[] decode(byte[] bytes)
   {
      return Base64.getDecoder().decode(bytes);
   }
}
