/* Stand-in for the charting library's NFContext (not served by any registry): keeps the user agent type that Main sets. */
package netcharts.util;

public class NFContext
{
   private static int userAgentType = 0;

   public static void setUserAgentType(int type)
   {
      userAgentType = type;
   }
}
