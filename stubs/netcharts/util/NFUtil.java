/* Stand-in for the charting library's NFUtil (not served by any registry): keeps whether the fast floor is used. */
package netcharts.util;

public class NFUtil
{
   private static boolean useFastFloor = false;

   public static void setUseFastFloor(boolean value)
   {
      useFastFloor = value;
   }
}
