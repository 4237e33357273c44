package telnovan.es.plugin;

/**
 * The JDBC data plug-in; Main sets the most rows it returns from the configuration.
 */
public class JdbcPlugIn extends NDSPlugIn
{
   private static int maximumRows = 0;

   public static void setMaximumRows(int rows)
   {
      maximumRows = rows;
   }
}
