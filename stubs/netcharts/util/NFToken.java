/* Stand-in for the charting library's NFToken (not served by any registry): keeps whether internationalization is supported. */
package netcharts.util;

public class NFToken
{
   private static boolean supportInternationalization = true;

   public static void setSupportInternationalization(boolean value)
   {
      supportInternationalization = value;
   }
}
