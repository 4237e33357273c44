/* Stand-in for com.ice.jni.registry's RegistryKey (a Windows JNI library that no registry serves):
   a key read from a .reg export file by Registry.openSubkey, with the names of its values. */
package com.ice.jni.registry;

import java.util.Enumeration;
import java.util.Vector;

public class RegistryKey
{
   String name = null;
   private Vector valueNames = null;

   RegistryKey(String name, Vector valueNames)
   {
      this.name = name;
      this.valueNames = valueNames;
   }

   public Enumeration valueElements()
   {
      return valueNames.elements();
   }

   /** Releases the key; its value names can no longer be read. */
   public void closeKey()
   {
      valueNames = null;
   }
}
