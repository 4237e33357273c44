/* Stand-in for the charting library's NFDebug (not served by any registry): debug lines, each headed by the date in the set format, to printStream when that is set. */
package netcharts.util;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NFDebug
{
   public static PrintStream printStream = null;

   private static SimpleDateFormat dateFormat = null;

   public static synchronized void setDateFormat(String format)
   {
      dateFormat = (format == null || format.length() == 0) ? null : new SimpleDateFormat(format);
   }

   public static synchronized void print(long level, String message)
   {
      PrintStream ps = printStream;
      if(ps == null)
         return;
      if(dateFormat != null)
         ps.println(dateFormat.format(new Date()) + " " + message);
      else
         ps.println(message);
   }
}
