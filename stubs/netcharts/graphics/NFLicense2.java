/* Stand-in for the maker's licensing in the charting library (NFLicense2; not served by any registry, and not rebuilt): it keeps the registered host and refuses every key. */
package netcharts.graphics;

public class NFLicense2
{
   private static String host = null;

   public static void register(String registeredHost)
   {
      host = registeredHost;
   }

   public static boolean verify(byte[] key)
   {
      return false;
   }
}
