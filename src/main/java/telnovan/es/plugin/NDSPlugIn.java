package telnovan.es.plugin;

import java.util.Hashtable;

import netcharts.util.NFDebug;

/**
 * A plug-in started by Main from the NDS configuration (instance name -> class name).
 */
public abstract class NDSPlugIn
{
   private static Hashtable plugIns = new Hashtable();

   /**
    create the plug-in class by name and keep it under its instance name;
    null when the class can't be loaded or made or is no plug-in
    */
   public static NDSPlugIn createPlugIn(String className, String instance)
   {
      try
      {
         Object plugIn = Class.forName(className).getDeclaredConstructor().newInstance();
         if(!(plugIn instanceof NDSPlugIn))
         {
            NFDebug.print(4L, "NDSPlugIn: not a plug-in: " + className);
            return null;
         }
         plugIns.put(instance, plugIn);
         return (NDSPlugIn)plugIn;
      }
      catch(Exception | LinkageError e)
      {
         NFDebug.print(4L, "NDSPlugIn: could not create " + className + ": " + e);
         return null;
      }
   }
}
