/* Stand-in for the Windows registry library com.ice.jni.registry (a JNI library that no registry
   serves and that does not run here): it reads the registry from a .reg export file (REGEDIT4 text)
   whose path the system property registry.file names. */
package com.ice.jni.registry;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class Registry
{
   public static final RegistryKey HKEY_LOCAL_MACHINE = new RegistryKey("HKEY_LOCAL_MACHINE", null);

   /**
    the key at topKey\path, or null when the file or the key is not there; access is not used
    */
   public static RegistryKey openSubkey(RegistryKey topKey, String path, int access)
   {
      String file = System.getProperty("registry.file");
      if(file == null)
         return null;
      String header = "[" + topKey.name + "\\" + path + "]";
      Vector valueNames = null;
      boolean inKey = false;
      try(BufferedReader reader = new BufferedReader(new FileReader(file)))
      {
         for(String line; (line = reader.readLine()) != null; )
         {
            line = line.trim();
            if(line.startsWith("["))
            {
               inKey = line.equalsIgnoreCase(header);
               if(inKey && valueNames == null)
                  valueNames = new Vector();
            }
            else if(inKey && line.startsWith("\""))
               valueNames.addElement(valueName(line));
         }
      }
      catch(IOException e)
      {
         return null;
      }
      return valueNames == null ? null : new RegistryKey(topKey.name + "\\" + path, valueNames);
   }

   // the quoted name at the start of a "name"="value" line, its \" and \\ unescaped
   private static String valueName(String line)
   {
      StringBuffer name = new StringBuffer();
      for(int iii=1; iii<line.length() && line.charAt(iii) != '"'; iii++)
      {
         if(line.charAt(iii) == '\\' && iii + 1 < line.length())
            iii++;
         name.append(line.charAt(iii));
      }
      return name.toString();
   }
}
