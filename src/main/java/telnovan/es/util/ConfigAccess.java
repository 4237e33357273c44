/*
 * Reads a working folder's server.properties and hands out merged copies of its entries.
 * getInstance keeps one instance for each distinct workingDir string, so two spellings of the same
 * folder get separate instances and separate caches. getProperties reads the file on the first
 * call or when forceFile is set, and keeps the result for later calls.
 */
package telnovan.es.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import netcharts.util.NFDebug;

/**
 * The main configuration file of a working folder, one instance a folder.
 */
public class ConfigAccess
{
   public static final String CONFIG_FILE_NAME = "server.properties";

   private static Hashtable instances = new Hashtable();

   private String m_configFile = null;
   private Properties m_fileProperties = null;

   private ConfigAccess(String workingDir)
   {
      m_configFile = new File(workingDir, CONFIG_FILE_NAME).getPath();
   }

   public static synchronized ConfigAccess getInstance(String workingDir)
   {
      // Synchronized on the class, so two threads asking for the same folder get the same
      // instance.
      ConfigAccess ca = (ConfigAccess)instances.get(workingDir);
      if(ca == null)
      {
         ca = new ConfigAccess(workingDir);
         instances.put(workingDir, ca);
      }
      return ca;
   }

   public String getConfigFile()
   {
      return m_configFile;
   }

   /**
    the entries of the configuration file (read again when forceFile, else kept from the
    first read) with the overriding entries on top
    */
   public synchronized Map getProperties(Properties overriding, boolean forceFile)
   {
      if(forceFile || m_fileProperties == null)
      {
         m_fileProperties = new Properties();
         // If the file is missing or unreadable, the error is logged and the new, possibly empty
         // or partly filled, Properties stays cached; the file is not read again until forceFile
         // is set.
         try(Reader r = new InputStreamReader(new FileInputStream(m_configFile), StringUtil.getEncoding()))
         {
            PropertiesLoader.load(m_fileProperties, r);
         }
         catch(IOException e)
         {
            NFDebug.print(4L, "ConfigAccess: could not read " + m_configFile + ": " + e.getMessage());
         }
      }
      // A fresh object on each call, so callers can change it without touching the cache; a file
      // with a=1, b=2 and overriding b=3 gives a=1, b=3.
      Properties props = new Properties();
      props.putAll(m_fileProperties);
      if(overriding != null)
         props.putAll(overriding);
      return props;
   }
}
