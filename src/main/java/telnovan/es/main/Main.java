/*
 * Starts an embedded server once per JVM. A public entry point canonicalises the working
 * directory, adds an entry to the caller's initial property table and hands off to a synchronized
 * startup routine guarded by a static flag. That routine first loads plug-in classes named in a
 * list file. It then builds the main configuration on top of the system properties and reads a
 * second properties file of plug-in instances, keeping both in static fields. Later steps read
 * those fields to tune libraries, check the license, open the server database, start an optional
 * scheduler thread and create each configured plug-in. Failures in required steps are appended to
 * a log file and rethrown as RuntimeException, and the flag stays unset so a later call runs
 * startup again.
 */
package telnovan.es.main;

import telnovan.es.db.AclAccessRecord;
import telnovan.es.db.AclPermissionRecord;
import telnovan.es.db.AclRecord;
import telnovan.es.db.Database;
import telnovan.es.db.DatabaseException;
import telnovan.es.db.GroupMemberRecord;
import telnovan.es.db.GroupRecord;
import telnovan.es.db.InternalAclDatabase;
import telnovan.es.db.InternalDatabase;
import telnovan.es.db.InternalGroupDatabase;
import telnovan.es.db.InternalUserDatabase;
import telnovan.es.db.RuntimeDatabase;
import telnovan.es.db.ServerDatabase;
import telnovan.es.db.UserRecord;
import telnovan.es.event.EventScheduler;
import telnovan.es.plugin.JdbcPlugIn;
import telnovan.es.plugin.NDSPlugIn;
import telnovan.es.server.AgentContext;
import telnovan.es.server.Collector;
import telnovan.es.util.ConfigAccess;
import telnovan.es.util.Debug;
import telnovan.es.util.License;
import telnovan.es.util.ProjectUtil;
import telnovan.es.util.PropertiesLoader;
import telnovan.es.util.SignalHandler;
import telnovan.es.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import netcharts.graphics.NFLicense2;
import netcharts.graphics.NFParseStream;
import netcharts.graphics.NFTextLayoutBoundsCache;
import netcharts.server.api.NSToolKit;
import netcharts.server.configuration.RuntimeProperties;
import netcharts.util.NFBase64;
import netcharts.util.NFContext;
import netcharts.util.NFDebug;
import netcharts.util.NFFile;
import netcharts.util.NFKeyFilter;
import netcharts.util.NFParse;
import netcharts.util.NFToken;
import netcharts.util.NFUtil;

public class Main
{
   /**
    * Relative path of the main configuration file, built from two segments joined by the local
    * separator; mainImpl prefixes it with the working directory when one is given.
    */
   private static final String mainConfigPath =
         AclAccessRecord.A_B_C_D("") + NFFile.localFileSep + 
         AclAccessRecord.A_B_C_D("");
   /**
    * Relative path of the plug-in instance file read by loadNdsConfig, resolved against the
    * working directory in the same way as the main path.
    */
   private static final String ndsConfigPath = 
         AclAccessRecord.A_B_C_D("") + NFFile.localFileSep + 
         AclAccessRecord.A_B_C_D("");

   /**
    * Set only as the last step of a successful mainImpl run; while it is false, each call to
    * mainImpl repeats the whole startup sequence.
    */
   private static boolean initialized = false;
   
   /**
    * Merged main configuration, assigned by createAgentContext and read by nearly every later
    * startup step; it is null until that method succeeds.
    */
   public static Properties m_mainConfigFile = null;
   /**
    * Instance table from the second configuration file, or null when that file failed to load;
    * startNDSPlugIns treats its keys as instance names and its values as class names.
    */
   public static Properties m_ndsConfigFile = null;

   /**
    * Context wrapping the main configuration; mainImpl reads library settings through it and hands
    * it to the event scheduler thread.
    */
   public static AgentContext m_agentContext = null;

   static {
      // Forces one class to load and run its static initialisers as soon as Main itself is loaded;
      // a failed load is ignored by loadClass.
      loadClass(AclAccessRecord.A_B_C_D(""));
      NFContext.setUserAgentType(3);
   }

   /**
    * Loads a class by name only for the side effects of its static initialisers. Exceptions such
    * as ClassNotFoundException are swallowed, while Errors raised by a failing initialiser still
    * propagate to the caller.
    */
   private static void loadClass( String classname )
   {
      try {
         Class.forName(classname);
      }catch(Exception e){}
   }
   
   /**
    * Reads a list file line by line, trims each line, skips lines equal to a marker value and
    * loads every other line as a class name. Any exception, including a missing file, ends the
    * loop and is only reported through debug output, so the list is optional.
    */
   private static void loadPlugInList()
   {
      DataInputStream din = null;
      try{
         FileInputStream fis = new FileInputStream(AclAccessRecord.A_B_C_D(""));
         BufferedInputStream bis = new BufferedInputStream(fis);
         din = new DataInputStream(bis);
		   // DataInputStream.readLine turns each byte into one char, so class names in the list
		   // should be plain ASCII.
		   for (String line; (line = din.readLine()) != null; )
		   {
		      String trimmed = line.trim();
		      // Trimming happens before the comparison, so lines that differ from the marker only
		      // by surrounding whitespace are skipped as well.
		      if ( trimmed.equals(AclAccessRecord.A_B_C_D("")) )
		         continue;
		      
		      printDebug( AclAccessRecord.A_B_C_D("") + trimmed );
		     loadClass(trimmed);
		   }
   	   din.close();
      }catch( Exception e ){
         printDebug(AclAccessRecord.A_B_C_D(""));
      }
   }
   
   private static void panic(String s)
   {
      Debug.panic(s);
   }

   /**
    * Appends one timestamped line to a log file in a subdirectory of workingDir, opening and
    * closing the file on every call. Any IOException, for example a missing subdirectory, is
    * dropped, so logging never interrupts the error handling that calls it.
    */
   private static void appendLog(String msg, String workingDir)
   {
      try{
         String dbgFileName = workingDir +
                        File.separator +
                        AclAccessRecord.A_B_C_D("") +
                        File.separator +
                        AclAccessRecord.A_B_C_D("");

         Date dbgDate = new Date();
         dbgDate.setTime(System.currentTimeMillis());
         String msgLine = dbgDate.toString() + 
                        AclAccessRecord.A_B_C_D("") + msg;
         // Seeking to the current length before writing keeps earlier lines instead of overwriting
         // them from the start of the file.
         RandomAccessFile log = new RandomAccessFile(dbgFileName, AclAccessRecord.A_B_C_D(""));
         log.seek(log.length());
         // writeBytes keeps only the low byte of each char, and every line ends with CR LF
         // whatever the platform.
         log.writeBytes(msgLine + '\r' + '\n');
         log.close();
      }catch(IOException ioe){
         /* ignore this error and continue */
         return;
      }
   }   

   private static void printDebug(String str)
   {
      // Each message gets a fixed prefix before it goes to NFDebug.
      NFDebug.print(4L, AclAccessRecord.A_B_C_D("") + str);
   }

   /**
    * Copies every entry from ConfigAccess into props, passing both key and value through
    * NFKeyFilter with initProperties as its table. It returns false at the first IOException after
    * logging the configuration file name. Entries copied before the failure stay in props, but
    * createAgentContext then returns null and discards the whole object.
    */
   private static boolean loadConfigProperties(Properties props,
                                               Hashtable initProperties,
                                               String workingDir,
                                               Properties overridingProperties,
                                               boolean forceFile)
   {
      ConfigAccess ca = ConfigAccess.getInstance(workingDir);
      // overridingProperties and forceFile are passed unchanged to getProperties, which decides
      // how they combine with the stored configuration.
      Map databaseProperties = 
         ca.getProperties(overridingProperties, forceFile);

      Iterator i = databaseProperties.entrySet().iterator();
      while ( i.hasNext() )
      {
         Map.Entry e = (Map.Entry)i.next();
         String key = (String)e.getKey();
         String value = (String)e.getValue();

         try{
            props.put( NFKeyFilter.filterReader(new StringReader(key),
                                                initProperties).toString(),
                       NFKeyFilter.filterReader(new StringReader(value), 
                                                initProperties).toString()
                       );
         } catch(IOException e1){
            appendLog(AclAccessRecord.A_B_C_D("") + 
                                      ca.getConfigFile(),
                                      workingDir);
            return false;
         }
      }
      return true;
   }
   
   /**
    * Loads a properties file in the encoding currently set on StringUtil, filters its whole text
    * through NFKeyFilter with initProperties, and parses the result with PropertiesLoader. On any
    * IOException it logs the file name, closes the reader if it was opened and returns false; on
    * success it closes the reader and returns true.
    */
   private static boolean loadPropertiesFile(Properties props,
                                             String fileName,
                                             Hashtable initProperties,
                                             String workingDir)
   {
      BufferedReader r = null;
      try{
         // createAgentContext sets the StringUtil encoding before loadNdsConfig calls this, so the
         // plug-in file is decoded with the configured encoding.
         InputStreamReader isr = 
            new InputStreamReader(new FileInputStream(fileName), 
                                  StringUtil.getEncoding());
         r = new BufferedReader( isr );
         // The entire file is filtered into one string first and then parsed from memory, so
         // substitution happens before any key or value is split out.
         PropertiesLoader.load(props,
                               new StringReader(NFKeyFilter.filterReader( r, 
                                                                      initProperties).toString()));
      }catch(IOException e1){
         appendLog(AclAccessRecord.A_B_C_D("") + 
                                   fileName,
                                   workingDir);
         try{
            if ( r != null )
               r.close();
         }catch(IOException e){}
         return false;
      }
      try{
         r.close();
      }catch(IOException e){}
      return true;
   }


   /**
    * Reads the driver, URL, user and password from props, each with a default, then builds and
    * loads the server database. The native authentication policy is applied only when both of its
    * settings are present. After that, the scheduler password is reset, the developer account and
    * group are ensured, and an ACL record is ensured for a root path. Any exception is logged and
    * rethrown as RuntimeException, which stops mainImpl before initialized is set.
    */
   private static void initServerDatabase(Properties props, String workingDir)
   {
      try{
         String driver = props.getProperty(AclAccessRecord.A_B_C_D(""), 
                                           AclAccessRecord.A_B_C_D(""));
         String url = props.getProperty(AclAccessRecord.A_B_C_D(""), 
                                        AclAccessRecord.A_B_C_D(""));
         String user = props.getProperty(AclAccessRecord.A_B_C_D(""), 
                                         AclAccessRecord.A_B_C_D(""));
         String password = props.getProperty(AclAccessRecord.A_B_C_D(""), 
                                             AclAccessRecord.A_B_C_D(""));
         String nativeAuthDriver = 
            props.getProperty(AclAccessRecord.A_B_C_D(""), null);
         String nativeCommandURL = 
            props.getProperty(AclAccessRecord.A_B_C_D(""), null);

         // The new instance is not stored; every later step reaches the database through
         // ServerDatabase's static methods.
         new ServerDatabase(driver, url, user, password);
         ServerDatabase.load();
         if ( nativeAuthDriver != null && nativeCommandURL != null )
         {
            ServerDatabase.setNativeAuthPolicy(nativeAuthDriver, 
                                               nativeCommandURL);
         }
         // These three steps run only after load and after the optional policy; an exception from
         // any of them reaches the catch below.
         resetSchedulerPassword();
         ensureDevAdminAccount();
         ensureAclRecord(AclAccessRecord.A_B_C_D(""));
	
      } catch(Exception e1){
         String e = AclAccessRecord.A_B_C_D("") + 
                    e1.getMessage();
         appendLog(e, workingDir);
         throw new RuntimeException(e);
      }
   }


   /**
    * Replaces the scheduler account's password with the Base64 form of a string built from the
    * user database's hashCode, a SecureRandom int and the record's hashCode, then writes the
    * record back. For example, hash codes 123 and 456 with a random value of -7 give "123-7456"
    * before encoding. The value is kept nowhere in this class, so it changes on every startup. A
    * missing scheduler record surfaces as an exception in initServerDatabase.
    */
   private static void resetSchedulerPassword() throws Exception
   {
      RuntimeDatabase udb = ServerDatabase.getUserDatabase();
      UserRecord ur = (UserRecord) udb.select(ServerDatabase.getSchedulerUserName());
      Random r = new SecureRandom();
      StringBuffer sbPwd = new StringBuffer();
      sbPwd.append(udb.hashCode());
      sbPwd.append(r.nextInt());
      sbPwd.append(ur.hashCode());
      ur.m_password = NFBase64.encode(sbPwd.toString());
      udb.update(ur);
   }

   /**
    * Creates the developer admin user when selecting it throws DatabaseException. It creates the
    * developer group with that user as its only member when the group is missing. It adds the user
    * to an existing group that lacks it. Once both the user and the membership exist, repeated
    * runs change nothing.
    */
   private static void ensureDevAdminAccount() throws Exception
   {
      InternalDatabase udb = new InternalUserDatabase();
      String devAdminUserName = ServerDatabase.getDevAdminUserName();
      try{
         udb.select(devAdminUserName);
      }catch (DatabaseException dbe){
         // The new record takes two fixed values, false for its boolean argument, and a key string
         // generated from the admin user name passed twice.
         udb.insert(
            new UserRecord(ServerDatabase.getDevAdminUserName(), 
                           AclAccessRecord.A_B_C_D(""), 
                           AclAccessRecord.A_B_C_D(""), 
                           false,
                           NFParseStream.genKeyString(
                              ServerDatabase.getDevAdminUserName(),
                              ServerDatabase.getDevAdminUserName())));
      }
      InternalDatabase gdb = new InternalGroupDatabase();
      GroupRecord developerGroup = null;
      try{
         developerGroup = 
            (GroupRecord)gdb.select(ServerDatabase.getDeveloperGroupName());
      }catch (DatabaseException dbe){
         // A new group's member list is an in-memory Database that already holds the admin, so the
         // membership check below finds the user and skips the update.
         Database grdb = new Database();
         grdb.insert(
            new GroupMemberRecord(ServerDatabase.getDevAdminUserName()));
         developerGroup = 
            new GroupRecord(ServerDatabase.getDeveloperGroupName(), grdb);
         gdb.insert(developerGroup);
      }
      
      // For a group that already existed, a failed lookup of the admin adds the member and updates
      // the group so the change is stored.
      try{
         developerGroup.m_userMembers.select(
               ServerDatabase.getDevAdminUserName());
      }catch (DatabaseException dbe){
         developerGroup.m_userMembers.insert(
            new GroupMemberRecord(ServerDatabase.getDevAdminUserName()));
         gdb.update(developerGroup);
      }
   }

   /**
    * Makes sure an ACL record exists for rootPath. A missing record is inserted with true as its
    * second argument; an existing one gets setDisableSecurity(true) and is updated. Errors from
    * select or insert propagate to initServerDatabase, while an update failure is only printed to
    * standard error.
    */
   private static void ensureAclRecord(String rootPath) throws Exception
   {
      InternalDatabase adb = new InternalAclDatabase();
      Database db = new Database();
      db.insert(new AclPermissionRecord(AclAccessRecord.A_B_C_D("")));

      AclRecord ar = null;
      try {
         ar = (AclRecord) adb.select(rootPath);
      } catch (DatabaseException dbe) {
         adb.insert(new AclRecord(rootPath, true));
         return;
      }
      ar.setDisableSecurity(true);
      try{
         adb.update(ar);
      }catch (Exception e){
         System.err.println(AclAccessRecord.A_B_C_D("") + e.getMessage());
      }
   }
   
   /**
    * reads the maximum size for the text layout bounds cache from the configuration
    */
   private static void applyCacheSize()
   {
      /* get the value for cache maximum size */
      String value = 
         m_mainConfigFile.getProperty(AclAccessRecord.A_B_C_D(""), 
                                      AclAccessRecord.A_B_C_D("")).
                                      trim();
      // Zero is used when the trimmed value is not an integer. For example, " 500 " sets a maximum
      // of 500 and "abc" sets 0; what 0 means is decided by NFTextLayoutBoundsCache.
      int intVal = 0;
      try{
         intVal = Integer.parseInt(value);
      }catch ( NumberFormatException e ){}
      
      NFTextLayoutBoundsCache.setMaxSize(intVal);
   }


   /**
    * loads the runtime properties from the configured file
    */
   private static void loadRuntimeProperties()
   {
      // Takes the file name from the main configuration, with a default; m_mainConfigFile must
      // already be set, so this can only run after createAgentContext.
      String propertyFile = m_mainConfigFile.
                               getProperty(AclAccessRecord.A_B_C_D(""), 
                                           AclAccessRecord.A_B_C_D(""));
      RuntimeProperties.load(propertyFile);
   }

   
   /**
    * Loads the plug-in instance file into a fresh Properties and publishes it in m_ndsConfigFile,
    * or publishes null on failure; mainImpl turns a false result into a RuntimeException.
    */
   private static boolean loadNdsConfig(String ndsConfigPath,
                                        Hashtable initProperties,
                                        String workingDir)
   {
      Properties ndsProperties = new Properties();
      boolean success = 
         loadPropertiesFile(ndsProperties, 
                            ndsConfigPath, 
                            initProperties,
                            workingDir);

      if ( !success )
      {
         appendLog(AclAccessRecord.A_B_C_D("") +
                                   ndsConfigPath, workingDir);
         m_ndsConfigFile =  null;
      }
      else
         m_ndsConfigFile = ndsProperties;
         
      return success;
   }

   /**
    * Builds the main configuration on top of the system properties and, unless the host
    * verification setting parses as true, rebuilds baseURL with a resolved host and an explicit
    * port. It stores the URL's external form as a property, sets the global encoding, publishes
    * props in m_mainConfigFile and wraps it in a new AgentContext. It returns null only when
    * loading the configuration fails; failures in host resolution or encoding throw
    * RuntimeException.
    */
   private static AgentContext createAgentContext(URL baseURL,
                                                  String mainConfigPath,
                                                  Hashtable initProperties,
                                                  String workingDir,
                                                  Properties overridingProperties,
                                                  boolean forceFile)
   {
      // System properties act as defaults: getProperty falls back to them for missing keys, but
      // entrySet, size and get do not include them.
      Properties props = new Properties( System.getProperties() );

      boolean success = loadConfigProperties(props, 
                                             initProperties, 
                                             workingDir,
                                             overridingProperties,
                                             forceFile);
                                             
      if ( !success )
      {
         appendLog(AclAccessRecord.A_B_C_D("") +
                                   mainConfigPath, workingDir);
         return null;
      }
      // Boolean.valueOf yields true only for a case-insensitive "true", so the URL rewriting below
      // runs for every other value, including the default.
      final String hostVerification =
            props.getProperty(AclAccessRecord.A_B_C_D(""),
                              AclAccessRecord.A_B_C_D(""));
      if ( !Boolean.valueOf(hostVerification) )
      {
         /* take the host from the config file, else from the base URL */
         String host = props.getProperty(AclAccessRecord.A_B_C_D(""), 
                                         null);
         // The configured host is replaced by the base URL's host only when the configured one is
         // null or equals either of two values, and the URL's host equals neither of them.
         if ( (host == null || 
               host.equals(AclAccessRecord.A_B_C_D("")) ||
               host.equals(AclAccessRecord.A_B_C_D(""))) &&
              !baseURL.getHost().equals(AclAccessRecord.A_B_C_D("")) &&
              !baseURL.getHost().equals(AclAccessRecord.A_B_C_D("")) )
         {
            host = baseURL.getHost();
         }

         // This protocol test only chooses the default port used below.
         boolean secure = 
            baseURL.getProtocol().equalsIgnoreCase(AclAccessRecord.A_B_C_D(""));
         // A host that is still null or one of the two values is replaced by the local machine's
         // host name; a lookup failure stops startup.
         try{
            /* assume local host when no host is defined */
            if ( host == null || 
                  host.equals(AclAccessRecord.A_B_C_D("")) ||
                  host.equals(AclAccessRecord.A_B_C_D("")) )
               host = InetAddress.getLocalHost().getHostName();
            // When baseURL has no port (-1), the port becomes 443 if secure is true and 80 if it
            // is false; an explicit port such as 8080 is kept. An empty file part is replaced by a
            // default path.
            baseURL = 
               new URL( baseURL.getProtocol(),
                        host,
                        baseURL.getPort() != -1
                           ? baseURL.getPort()
                           : ( secure ? 443 : 80 ),
                        baseURL.getFile().length() > 0
                           ? baseURL.getFile()
                           : AclAccessRecord.A_B_C_D("")
                        );
         }catch( Exception e ){
            String exMessage = 
               AclAccessRecord.A_B_C_D("");
            appendLog(exMessage, workingDir);
            throw new RuntimeException(exMessage);
         }
         // The resolved host is registered with NFLicense2 only on this branch, so no host is
         // registered when verification is enabled.
         NFLicense2.register(host);
      }

      /* store the external form of the base URL */
      String enginePath = baseURL.toExternalForm();
      // When the external form ends with this value, one trailing character is cut off before the
      // form is stored as a property.
      if ( enginePath.endsWith(AclAccessRecord.A_B_C_D("")) )
         enginePath = 
            enginePath.substring(0, enginePath.length()-1);
      props.setProperty(AclAccessRecord.A_B_C_D(""), 
                        enginePath);

      // The encoding comes from the configuration, else from a system property, else from a fixed
      // default; any exception from setEncoding stops startup.
      try{
         /* init string util with the global encoding */
         StringUtil.setEncoding( 
            props.getProperty(AclAccessRecord.A_B_C_D(""),
                              System.getProperty(AclAccessRecord.A_B_C_D(""),
                              AclAccessRecord.A_B_C_D(""))) );
      }catch ( Exception e ){
         String exMessage = AclAccessRecord.A_B_C_D("");
         appendLog(exMessage, workingDir);
         throw new RuntimeException(exMessage);
      }
      // Assigned only after every earlier step succeeded, so a failing call leaves the previous
      // value in place.
      m_mainConfigFile = props;
      
      return new AgentContext(props);
   }

   /**
    * Returns the canonical form of path, the path unchanged when canonicalisation throws, and a
    * fixed value when path is null.
    */
   private static String canonicalPath(String path)
   {
      if ( path == null )
         return AclAccessRecord.A_B_C_D("");
      String cpath = null;
      File f = new File(path);
      try{
         cpath = f.getCanonicalPath();
      }catch (Exception e ){}
      return cpath != null ? cpath : path;
   }

   /**
    * Same as the fuller overload with no initial property table, so one is created there.
    */
   public static void initEmbeddedServer(URL baseURL, String workingDir)
   {
      initEmbeddedServer(baseURL, workingDir, null);
   }

   public static void initEmbeddedServer(URL baseURL,
                                         String workingDir,
                                         Hashtable initProperties)
   {
      initEmbeddedServer(baseURL, workingDir, initProperties, null);
   }


   /**
    * Same as the five-argument overload with forceFile set to true.
    */
   public static void initEmbeddedServer(URL baseURL,
                                         String workingDir,
                                         Hashtable initProperties,
                                         Properties overridingProperties)
   {
      initEmbeddedServer(baseURL,
                         workingDir,
                         initProperties,
                         overridingProperties,
                         true);
   }

   /**
    * Creates a table when initProperties is null, canonicalises workingDir, and stores one entry
    * whose value is a template with a placeholder replaced by that canonical path. The caller's
    * Hashtable is changed in place before mainImpl receives it along with the canonical directory.
    */
   public static void initEmbeddedServer(URL baseURL,
                                         String workingDir,
                                         Hashtable initProperties,
                                         Properties overridingProperties,
                                         boolean forceFile)
   {
      if ( initProperties == null )
         initProperties = new Hashtable();
      String installDir = canonicalPath(workingDir);
      initProperties.put(AclAccessRecord.A_B_C_D(""), 
               StringUtil.
                  replace(AclAccessRecord.A_B_C_D(""),
                          AclAccessRecord.A_B_C_D(""), installDir));
      mainImpl( baseURL, 
                installDir, 
                initProperties, 
                overridingProperties, 
                forceFile );
   }

   /**
    * Defaults overridingProperties to null and forceFile to true.
    */
   public synchronized static void mainImpl( URL baseURL, 
                                             String workingDir,
                                             Hashtable initProperties )
   {
      mainImpl(baseURL, workingDir, initProperties, null, true);
   }

   /**
    * Synchronized on the Main class, so concurrent callers wait; once one call has finished
    * successfully, the later ones return immediately. The order matters: plug-in classes, main
    * configuration, plug-in instance file, library settings, license check, database, scheduler
    * and plug-in instances. Each later step reads state published by an earlier one.
    */
   public synchronized static void mainImpl( URL baseURL,
                                             String workingDir,
                                             Hashtable initProperties,
                                             Properties overridingProperties,
                                             boolean forceFile )
   {
      /* only initialize once */
      if (initialized)
         return;

      /* record the working dir */
      Main.workingDirectory = workingDir;
      
      // The working directory becomes a system property before the configuration is built, so
      // configuration lookups can fall back to it.
      System.setProperty( AclAccessRecord.A_B_C_D(""), workingDir );

      /* set working dir for the Debug class */
      Debug.setWorkingDir(workingDir);

      String mainConfigFileName = mainConfigPath;
      String ndsConfigFileName = ndsConfigPath;
      if ( workingDir != null )
      {
         mainConfigFileName = 
            workingDir + File.separator + mainConfigPath;
         ndsConfigFileName = 
            workingDir + File.separator + ndsConfigPath;
      }

      // Only platforms whose file separator is a backslash install the SignalHandler, and any
      // Throwable from installing it is ignored.
      if( File.separatorChar == '\\' )
      {
         try{
            new SignalHandler().set();
         } catch (Throwable e){}
      }

      // Plug-in classes are loaded before the configuration is read, so their static initialisers
      // have already run.
      loadPlugInList();

      /* create the agent context */
      m_agentContext = 
         createAgentContext(baseURL,
                            mainConfigFileName,
                            initProperties,
                            workingDir,
                            overridingProperties,
                            forceFile);
      // A null context means the main configuration could not be loaded.
      if ( m_agentContext == null )
      {
         final String exMessage = AclAccessRecord.A_B_C_D("") +
                                  mainConfigFileName;
         appendLog(exMessage, workingDir);
         throw new RuntimeException(exMessage);
      }

      /* load the nds config file */
      boolean  loadSuccess = 
         loadNdsConfig(ndsConfigFileName, initProperties, workingDir);
      if ( !loadSuccess )
      {
         final String exMessage = AclAccessRecord.A_B_C_D("") +
                                  ndsConfigFileName;
         appendLog(exMessage, workingDir);
         throw new RuntimeException(exMessage);
      }
            
      // The three library switches below are read through the context with defaults; the two
      // boolean ones are true only for a case-insensitive "true".
      NFDebug.setDateFormat(m_agentContext.getProperty(
                                             AclAccessRecord.A_B_C_D(""),
                                             AclAccessRecord.A_B_C_D("")));
      NFParse.setParseDefaultDateFormat(Boolean.valueOf(
                                                m_agentContext.getProperty(AclAccessRecord.A_B_C_D(""),
                                                                           AclAccessRecord.A_B_C_D(""))).booleanValue());

      NFUtil.setUseFastFloor(Boolean.valueOf(
                                 m_agentContext.getProperty(AclAccessRecord.A_B_C_D(""),
                                                            AclAccessRecord.A_B_C_D(""))).booleanValue());

      /* make sure the configured directory exists */
      String initialViewsDir = 
         m_agentContext.getProperty(AclAccessRecord.A_B_C_D(""));
      // An unset directory is allowed. A set value that is not an existing directory stops
      // startup, and the message includes its isDirectory, canWrite and canRead results.
      if (initialViewsDir != null)
      {
         File viewsDirPointer = new File(initialViewsDir);
         if (!viewsDirPointer.isDirectory())
         {
            final String exMessage = AclAccessRecord.A_B_C_D("") +
                                     initialViewsDir +
                                     AclAccessRecord.A_B_C_D("") +
                                     viewsDirPointer.isDirectory() +
                                     AclAccessRecord.A_B_C_D("") +
                                     viewsDirPointer.canWrite() +
                                     AclAccessRecord.A_B_C_D("") +
                                     viewsDirPointer.canRead();
            appendLog(exMessage, workingDir);
            throw new RuntimeException(exMessage);
         }
      }

      /* set maximum row count */
      String maxRows = 
         m_agentContext.getProperty(AclAccessRecord.A_B_C_D("")); 
      // A row limit that is not an integer is ignored, leaving JdbcPlugIn's own setting unchanged.
      if (maxRows != null)
      {
         try
         {
            JdbcPlugIn.
               setMaximumRows(Integer.parseInt(maxRows));
         }
         catch (NumberFormatException e)
         {
         }
      }

      /* set the projects string */
      String projects = 
         m_mainConfigFile.getProperty(AclAccessRecord.A_B_C_D("")); 
      // The same string is copied into two static fields that other code reads.
      if (projects != null)
      {
         ProjectUtil.PROJECTS = projects;
         NSToolKit.PROJECTS = projects;
      }
      
      /* disable internationalization when so configured */
      String nls = m_mainConfigFile.getProperty(AclAccessRecord.A_B_C_D(""),
                                                AclAccessRecord.A_B_C_D("")).trim();
      // Internationalization is turned off only when the trimmed value matches case-insensitively;
      // any other value leaves it as it is.
      if ( nls.equalsIgnoreCase(AclAccessRecord.A_B_C_D("")) )
         NFToken.setSupportInternationalization(false);
                                                
      // Both read m_mainConfigFile and therefore depend on createAgentContext having succeeded.
      loadRuntimeProperties();
      applyCacheSize();

      /* create the collector */
      Collector c = new Collector();

      /* redirect debug messages */
      NFDebug.printStream = null;
      
      /* enable debugging to file */
      String  debugFileName =
         m_mainConfigFile.getProperty( AclAccessRecord.A_B_C_D("") );
      // File debugging is turned on only when a file name is configured.
      if ( debugFileName != null )
         Debug.enableFileDebug(debugFileName);

      // Each of these three optional settings is passed to its own License method only when
      // present.
      String filter = m_mainConfigFile.
                        getProperty(AclAccessRecord.A_B_C_D(""));         
      if ( filter != null )         
         License.aa(filter);

      filter = m_mainConfigFile.
                  getProperty(AclAccessRecord.A_B_C_D(""));
      if ( filter != null )                  
         License.aaa(filter);

      filter = m_mainConfigFile.
                  getProperty(AclAccessRecord.A_B_C_D(""));
      if ( filter != null )                  
         License.aaaa(filter);

      String license =  
         m_mainConfigFile.getProperty(AclAccessRecord.A_B_C_D(""));
      // keyBytes stays null when the setting is absent or decoding throws, including for an
      // unsupported charset name, and License.check then receives null.
      byte[] keyBytes = null;
      if ( license != null )
      {
         try{
            byte[] licBytes = NFBase64.decode(license.getBytes(AclAccessRecord.A_B_C_D("")));
            keyBytes = licBytes;
         }catch ( Exception e ) {
            keyBytes = null;
         }
      }

      /* check the license */
      boolean value = 
         Boolean.valueOf(m_mainConfigFile.
                           getProperty(AclAccessRecord.A_B_C_D(""),
                                       AclAccessRecord.A_B_C_D(""))).booleanValue();
      // The flag passed with the key bytes and working directory is true only for a
      // case-insensitive "true".
      License.check(keyBytes, new File(workingDir), value);

      // Fills this property only when it is missing, using a prefix plus License.getVersion(null);
      // it runs after the license check.
      if ( m_mainConfigFile.getProperty(AclAccessRecord.A_B_C_D("")) 
            == null )
      {
         m_mainConfigFile.setProperty(AclAccessRecord.A_B_C_D(""), 
                                      AclAccessRecord.A_B_C_D("") +
                                      License.getVersion(null));
      }
   
      // Runs after the license check; a failure here throws and leaves initialized false.
      initServerDatabase(m_mainConfigFile, workingDir);

      // The scheduler starts only when the setting reads as a case-insensitive "true".
      boolean eventSchedulerEnabled =
         Boolean.valueOf(String.valueOf(
                        m_mainConfigFile.getProperty(
                           AclAccessRecord.A_B_C_D(""),
                           AclAccessRecord.A_B_C_D("")))).booleanValue();
      if ( eventSchedulerEnabled )
      {
         /* fork the event scheduler thread */
         Thread schedulerThread = new EventScheduler(m_agentContext);
         // As a daemon thread, the scheduler does not keep the JVM running once other threads end.
         schedulerThread.setDaemon(true);
         schedulerThread.start();
      }

     /* start the nds plugins */
     startNDSPlugIns(m_ndsConfigFile);

      /* set initialized only after the above setup was successful */
      initialized = true;
   }


   /**
    * Creates one plug-in per entry: each property name is an instance name and its value is the
    * class name passed to NDSPlugIn.createPlugIn. A null result is reported through debug output
    * and the loop continues. Null or empty props only produce a debug message. Names that exist
    * only in a defaults table are skipped, because get ignores defaults while propertyNames
    * includes them.
    */
   public static void startNDSPlugIns( Properties props )
   {
      if ( props == null || props.size() == 0 )
      {
         printDebug( AclAccessRecord.A_B_C_D(""));
         return;
      }

      Enumeration e = props.propertyNames();
      while ( e.hasMoreElements() )
      {
         String instance = (String)e.nextElement();
         if ( instance == null )
            continue;

         String className = (String)props.get( instance );
         if ( className == null )
            continue;

         if ( NDSPlugIn.createPlugIn( className, instance ) == null )
            printDebug( AclAccessRecord.A_B_C_D("") + instance + 
                        AclAccessRecord.A_B_C_D("") + className );
         else
            printDebug( AclAccessRecord.A_B_C_D("") + instance + 
                        AclAccessRecord.A_B_C_D("") + className );

      }
   }

   /**
    * Returns the directory recorded by the last mainImpl call that got past the initialized check,
    * even if that startup later failed; it is null before any such call.
    */
   public static String getWorkingDirectory()
   {
      return workingDirectory;
   }

   /**
    * Assigned near the start of mainImpl, before any step that can fail.
    */
   private static String workingDirectory = null;

}
