/*
 * Maps each of the seven action strings to the fully qualified name of the event class that
 * handles it. The table is a static Hashtable filled once when the class loads and not changed
 * anywhere else in this class, so callers can check an action with isValid and then look up its
 * class name with getClass.
 */
package telnovan.es.db;

import java.util.Hashtable;

/**
 Valid event actions and the event classes they map to.

 Conversion from text to event class is done here
 */
public class EventAction
{
   //--- valid action values
   public static final String EMAIL            = "EMAIL";
   public static final String URL              = "URL";
   public static final String URL2             = "URL2";
   public static final String URL3             = "URL3";
   public static final String LICENSE          = "LICENSE";
   public static final String NATIVE           = "NATIVE";
   public static final String GARBAGECOLLECTION = "GARBAGECOLLECTION";

   //--- corresponding names of EventAction classes
   private static final String emailEventClass   = "telnovan.es.event.EMailEvent";
   private static final String urlEventClass     = "telnovan.es.event.URLEvent";
   private static final String urlEventClass2     = "telnovan.es.event.URLEvent2";
   private static final String urlEventClass3     = "telnovan.es.event.URLEvent3";
   private static final String licenseEventClass = "telnovan.es.event.LicenseEvent";
   private static final String nativeEventClass  = "telnovan.es.event.NativeEvent";
   private static final String garbageCollectionEventClass  = "telnovan.es.event.GarbageCollectionEvent";

   //--- mapping between event names and event class names
   private static Hashtable actionClasses = null;

   /**
    * Runs once at class load, so every lookup sees all seven entries; keys are the exact
    * constants, so matching is case-sensitive and "email" is not valid.
    */
   static
   {
      actionClasses = new Hashtable();
      actionClasses.put(EMAIL , emailEventClass);
      actionClasses.put(URL, urlEventClass);
      actionClasses.put(URL2, urlEventClass2);
   actionClasses.put(URL3, urlEventClass3);
      actionClasses.put(LICENSE, licenseEventClass);
      actionClasses.put(NATIVE, nativeEventClass);
      actionClasses.put(GARBAGECOLLECTION, garbageCollectionEventClass);
   }

   /**
    * A null action makes Hashtable.containsKey throw NullPointerException rather than return
    * false.
    */
   public static boolean isValid(String action)
   {
      return actionClasses.containsKey(action);
   }

   /**
    * For example, URL2 gives telnovan.es.event.URLEvent2; an unknown action gives null, so check
    * isValid first.
    */
   public static String getClass(String action)
   {
      return(String)(actionClasses.get(action));
   }
}
