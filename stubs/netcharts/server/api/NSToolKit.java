/* Stand-in for the charting server's NSToolKit (not served by any registry), the HTTP client of the
   embedding web server: a GET with Basic authentication and the set user agent. The local server's
   base URL comes from the system property nstoolkit.server (default http://localhost). */
package netcharts.server.api;

import telnovan.es.util.ServerReply;
import telnovan.es.util.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import netcharts.util.NFBase64;

public class NSToolKit
{
   public static String PROJECTS = "/Projects/";

   private String base = null;
   private String user = null;
   private String password = null;
   private String userAgent = null;

   // asks the local server
   public NSToolKit(String root, String user, String password)
   {
      this.base = System.getProperty("nstoolkit.server", "http://localhost") + root;
      this.user = user;
      this.password = password;
   }

   public NSToolKit(String host, int port, String root, String user, String password)
   {
      this.base = "http://" + host + ":" + port + root;
      this.user = user;
      this.password = password;
   }

   public void setUserAgent(String userAgent)
   {
      this.userAgent = userAgent;
   }

   /**
    GET base + url with the given request headers (may be null); a reply other than 2xx throws.
    The part of url before ? is percent-encoded, the query goes as given.
    */
   public ServerReply getServerReply(String url, Hashtable headers) throws IOException
   {
      int query = (url.indexOf('?') > -1) ? url.indexOf('?') : url.length();
      url = URLUtil.encode(url.substring(0, query), true) + url.substring(query);
      HttpURLConnection conn = (HttpURLConnection)new URL(base + url).openConnection();
      conn.setRequestProperty("Authorization", "Basic " + NFBase64.encode(user + ":" + password));
      if(userAgent != null)
         conn.setRequestProperty("User-Agent", userAgent);
      if(headers != null)
      {
         for(Enumeration e = headers.keys(); e.hasMoreElements(); )
         {
            String name = (String)e.nextElement();
            conn.setRequestProperty(name, (String)headers.get(name));
         }
      }
      try
      {
         int code = conn.getResponseCode();
         if(code < 200 || code > 299)
            throw new IOException("HTTP " + code + " for " + base + url);
         try(InputStream in = conn.getInputStream())
         {
            return new ServerReply(in.readAllBytes(), conn.getContentType());
         }
      }
      finally
      {
         conn.disconnect();
      }
   }
}
