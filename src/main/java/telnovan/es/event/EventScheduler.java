package telnovan.es.event;

import telnovan.es.db.EventAction;
import telnovan.es.db.EventRecord;
import telnovan.es.db.ServerDatabase;
import telnovan.es.server.AgentContext;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import netcharts.util.NFDebug;

/**
 * Once a minute, runs every event of the event database that is due at that minute.
 */
public class EventScheduler extends Thread
{
   private AgentContext m_agentContext = null;

   public EventScheduler(AgentContext agentContext)
   {
      m_agentContext = agentContext;
   }

   public void run()
   {
      long lastMinute = -1;
      while(true)
      {
         long now = System.currentTimeMillis();
         if(now / 60000 != lastMinute)
         {
            lastMinute = now / 60000;
            runDueEvents(new Date(now));
         }
         try
         {
            Thread.sleep(60000 - System.currentTimeMillis() % 60000);
         }
         catch(InterruptedException e)
         {
            return;
         }
      }
   }

   /**
    run each event that is due at the given minute through its action's class
    */
   public void runDueEvents(Date now)
   {
      Vector events = ServerDatabase.getEventDatabase().selectAllRecords();
      for(int iii=0; iii<events.size(); iii++)
      {
         EventRecord event = (EventRecord)events.elementAt(iii);
         if(!isDue(event, now))
            continue;

         NFDebug.print(4L, "EventScheduler: running event " + event.getPrimaryKey());
         try
         {
            Event work = (Event)Class.forName(EventAction.getClass(event.m_action)).
                                   getDeclaredConstructor().newInstance();
            work.doWork(event, m_agentContext);
         }
         catch(Exception | LinkageError e)
         {
            NFDebug.print(4L, "EventScheduler: event " + event.getPrimaryKey() + 
                              " (" + event.m_action + ") failed: " + e);
         }
      }
   }

   /**
    the day lies between the start and stop dates, and the month (1-12), day, weekday
    (0 = Sunday), hour and minute each are "*" or a comma list holding the current value
    */
   static boolean isDue(EventRecord event, Date now)
   {
      Calendar cal = Calendar.getInstance();
      cal.setTime(now);
      int today = dayOf(now);
      if(dayOf(event.m_startDate) > today || today > dayOf(event.m_stopDate))
         return false;

      return matches(event.m_month, cal.get(Calendar.MONTH) + 1) &&
             matches(event.m_day, cal.get(Calendar.DAY_OF_MONTH)) &&
             matches(event.m_weekday, cal.get(Calendar.DAY_OF_WEEK) - 1) &&
             matches(event.m_hour, cal.get(Calendar.HOUR_OF_DAY)) &&
             matches(event.m_minute, cal.get(Calendar.MINUTE));
   }

   // the day of a date as yyyymmdd in this time zone

   private static int dayOf(Date date)
   {
      Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      return cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + 
             cal.get(Calendar.DAY_OF_MONTH);
   }

   private static boolean matches(String field, int value)
   {
      if(field.trim().equals("*"))
         return true;
      StringTokenizer tokenizer = new StringTokenizer(field, ",");
      while(tokenizer.hasMoreTokens())
      {
         if(tokenizer.nextToken().trim().equals(String.valueOf(value)))
            return true;
      }
      return false;
   }
}
