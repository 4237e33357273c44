/* Stand-in for the charting library's NFKeyFilter (not served by any registry): the text of a reader with each ${key} of a table replaced by its value. */
package netcharts.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

public class NFKeyFilter
{
   public static StringBuffer filterReader(Reader reader, Hashtable table) throws IOException
   {
      StringBuffer text = new StringBuffer();
      char[] buffer = new char[4096];
      for(int n; (n = reader.read(buffer)) != -1; )
         text.append(buffer, 0, n);

      for(Enumeration e = table.keys(); e.hasMoreElements(); )
      {
         Object key = e.nextElement();
         String pattern = "${" + key + "}";
         String value = String.valueOf(table.get(key));
         for(int at = text.indexOf(pattern); at > -1; at = text.indexOf(pattern, at + value.length()))
            text.replace(at, at + pattern.length(), value);
      }
      return text;
   }
}
