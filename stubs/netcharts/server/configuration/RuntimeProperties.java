/* Stand-in for the charting server's RuntimeProperties (not served by any registry): keeps the path of the runtime properties file that Main names. */
package netcharts.server.configuration;

public class RuntimeProperties
{
   private static String file = null;

   public static void load(String propertyFile)
   {
      file = propertyFile;
   }
}
