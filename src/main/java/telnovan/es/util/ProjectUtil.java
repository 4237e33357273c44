package telnovan.es.util;

public class ProjectUtil
{
   public static String PROJECTS = "/Projects/";

   /**
    the type of a resource by its extension: 1 chart, 2 table, 3 data, 4 JSP page, 5 XML,
    6 image, 7 HTML, 9 text, 11 page; 0 for anything else
    */
   public static int getFileType(String path)
   {
      String p = path.toLowerCase();
      if(p.endsWith(".chart"))
         return 1;
      if(p.endsWith(".table"))
         return 2;
      if(p.endsWith(".data"))
         return 3;
      if(p.endsWith(".jsp"))
         return 4;
      if(p.endsWith(".xml"))
         return 5;
      if(p.endsWith(".png") || p.endsWith(".gif") || p.endsWith(".jpg") || p.endsWith(".jpeg"))
         return 6;
      if(p.endsWith(".html") || p.endsWith(".htm"))
         return 7;
      if(p.endsWith(".txt"))
         return 9;
      if(p.endsWith(".page"))
         return 11;
      return 0;
   }
}
