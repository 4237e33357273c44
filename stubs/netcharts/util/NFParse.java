/* Stand-in for the charting library's NFParse (not served by any registry): keeps whether dates are parsed in the default format. */
package netcharts.util;

public class NFParse
{
   private static boolean parseDefaultDateFormat = false;

   public static void setParseDefaultDateFormat(boolean value)
   {
      parseDefaultDateFormat = value;
   }
}
