package telnovan.es.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import netcharts.util.NFDebug;

public class Debug
{
   private static String workingDir = null;

   public static void setWorkingDir(String dir)
   {
      workingDir = dir;
   }

   /**
    send the debug output to the file, a relative name in the working folder
    */
   public static void enableFileDebug(String fileName)
   {
      File file = new File(fileName);
      if(!file.isAbsolute() && workingDir != null)
         file = new File(workingDir, fileName);
      try
      {
         NFDebug.printStream = new PrintStream(new FileOutputStream(file, true), true);
      }
      catch(IOException e)
      {
         System.err.println("Debug: could not open " + file + ": " + e.getMessage());
      }
   }

   /**
    report a fatal error and stop the caller
    */
   public static void panic(String message)
   {
      NFDebug.print(4L, "PANIC: " + message);
      System.err.println("PANIC: " + message);
      throw new RuntimeException(message);
   }
}
