package telnovan.es.server;

import java.util.Properties;

/**
 * The server's configuration as the agents and events read it.
 */
public class AgentContext
{
   private Properties m_properties = null;

   public AgentContext(Properties properties)
   {
      m_properties = properties;
   }

   public String getProperty(String key)
   {
      return m_properties.getProperty(key);
   }

   public String getProperty(String key, String defaultValue)
   {
      return m_properties.getProperty(key, defaultValue);
   }
}
