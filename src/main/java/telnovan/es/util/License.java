package telnovan.es.util;

import java.io.File;

import netcharts.graphics.NFLicense2;

/**
 * The licence check of the start. It refuses unless the maker's licensing verifies the key.
 */
public class License
{
   public static final String VERSION = "1.0";

   // the three filters from the configuration
   private static String filterA = null;
   private static String filterB = null;
   private static String filterC = null;

   public static void aa(String filter)
   {
      filterA = filter;
   }

   public static void aaa(String filter)
   {
      filterB = filter;
   }

   public static void aaaa(String filter)
   {
      filterC = filter;
   }

   /**
    throw, as the start's other failures do, unless the key verifies; the configured flag
    passes nothing
    */
   public static void check(byte[] key, File workingDir, boolean flag)
   {
      if(key == null || !NFLicense2.verify(key))
         throw new RuntimeException("license check failed: " + workingDir);
   }

   public static String getVersion(byte[] key)
   {
      return VERSION;
   }
}
