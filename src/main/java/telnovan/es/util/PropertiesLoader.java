package telnovan.es.util;

import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class PropertiesLoader
{
   /**
    add the entries read from the reader, in the properties file format, to props
    */
   public static void load(Properties props, Reader reader) throws IOException
   {
      props.load(reader);
   }
}
