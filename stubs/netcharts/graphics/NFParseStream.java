/* Stand-in for the charting library's NFParseStream (not served by any registry): the stored form of a local user's password, a SHA-256 digest of name and password as hex text. */
package netcharts.graphics;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NFParseStream
{
   public static String genKeyString(String userName, String password)
   {
      try
      {
         byte[] digest = MessageDigest.getInstance("SHA-256").
                            digest((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
         StringBuffer hex = new StringBuffer();
         for(int iii=0; iii<digest.length; iii++)
            hex.append(String.format("%02x", digest[iii] & 0xff));
         return hex.toString();
      }
      catch(NoSuchAlgorithmException e)
      {
         throw new IllegalStateException(e);
      }
   }
}
