package telnovan.es.resources;

import telnovan.es.server.AgentContext;

import java.util.Hashtable;

/**
 * File extensions for MIME types.
 */
public class MimeTypeTable
{
   // the types whose extension is not their subtype
   private static Hashtable extensions = new Hashtable();

   static
   {
      extensions.put("image/jpeg", "jpg");
      extensions.put("image/svg+xml", "svg");
      extensions.put("text/plain", "txt");
   }

   /**
    the file extension for a MIME type, parameters such as charset ignored;
    a type not in the table gives its subtype
    */
   public static String getExtension(AgentContext ctx, String mimeType)
   {
      if(mimeType == null)
         return null;
      String type = mimeType;
      if(type.indexOf(';') > -1)
         type = type.substring(0, type.indexOf(';'));
      type = type.trim().toLowerCase();

      String extension = (String)extensions.get(type);
      if(extension != null)
         return extension;
      return type.substring(type.indexOf('/') + 1);
   }
}
