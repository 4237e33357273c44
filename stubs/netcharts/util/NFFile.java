/* Stand-in for the charting library's NFFile (not served by any registry): the local file separator. */
package netcharts.util;

import java.io.File;

public class NFFile
{
   public static String localFileSep = File.separator;
}
