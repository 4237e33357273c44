/* Stand-in for the charting library's NFTextLayoutBoundsCache (not served by any registry): keeps the maximum size of the text layout bounds cache. */
package netcharts.graphics;

public class NFTextLayoutBoundsCache
{
   private static int maxSize = 0;

   public static void setMaxSize(int size)
   {
      maxSize = size;
   }
}
