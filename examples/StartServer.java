/*
 * The embedding web server's part of the start and no more: it calls
 * Main.initEmbeddedServer(baseURL, workingDir).
 *
 *   java -cp target/classes examples/StartServer.java http://localhost:8001/ somedir
 */
import java.net.URL;

import telnovan.es.main.Main;

public class StartServer
{
   public static void main(String[] args) throws Exception
   {
      Main.initEmbeddedServer(new URL(args[0]), args[1]);
   }
}
