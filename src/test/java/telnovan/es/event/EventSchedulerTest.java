/*
 * Checks EventScheduler.runDueEvents at a fixed time, NOW, reading what happened from the NFDebug
 * log captured into a byte stream. Before each test the databases are opened with Admin and
 * Scheduler and Main.m_agentContext gets a mail host. Events are inserted whose time fields and
 * start and stop dates make them due or not at NOW. One test checks that a due event reaches its
 * action class and that one which isn't due does not. The other walks each time field, the date
 * range and an action that has no class.
 */
package telnovan.es.event;

import static org.junit.jupiter.api.Assertions.*;
import static telnovan.es.db.TestDatabases.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import netcharts.util.NFDebug;
import telnovan.es.db.EventAction;
import telnovan.es.db.EventRecord;
import telnovan.es.db.InternalEventDatabase;
import telnovan.es.main.Main;
import telnovan.es.server.AgentContext;

class EventSchedulerTest {

    @TempDir
    Path dir;

    private final ByteArrayOutputStream log= new ByteArrayOutputStream();
    private final InternalEventDatabase events= new InternalEventDatabase();
    private EventScheduler scheduler;

    private static final String[] NONE= {};

    // Wednesday 16 December 2026, 14:30
    private static final Date NOW= at(2026, Calendar.DECEMBER, 16, 14, 30);

    /**
     * clear() zeroes the seconds and milliseconds so the date falls exactly on the minute; the
     * month is Calendar's zero-based constant.
     */
    private static Date at(int year, int month, int day, int hour, int minute) {
        Calendar cal= Calendar.getInstance();
        cal.clear();
        cal.set(year, month, day, hour, minute);
        return cal.getTime();
    }

    @BeforeEach
    void scheduler() throws Exception {
        openWithUsers(dir);
        Properties props= new Properties();
        props.setProperty("MailHost", "localhost:1");
        // The scheduler is built on the same context that is placed in Main.m_agentContext.
        Main.m_agentContext= new AgentContext(props);
        scheduler= new EventScheduler(Main.m_agentContext);
        // Autoflush is on, so every NFDebug line is in the buffer as soon as it is written.
        NFDebug.printStream= new PrintStream(log, true);
    }

    @AfterEach
    void quiet() {
        // Restored to null so that later tests don't write into this test's buffer.
        NFDebug.printStream= null;
    }

    private EventRecord event(String name, String month, String day, String weekday, String hour,
                              String minute, Date start, Date stop) throws Exception {
        // Built with authorization off and no recipients, so only the scheduling rule decides
        // whether the event runs.
        EventRecord event= urlEvent(name, "/" + name + ".txt", false, false, false, NONE, NONE, NONE);
        event.m_month= month;
        event.m_day= day;
        event.m_weekday= weekday;
        event.m_hour= hour;
        event.m_minute= minute;
        event.m_startDate= start;
        event.m_stopDate= stop;
        events.insert(event);
        return event;
    }

    @Test
    void runsADueEventThroughItsActionsClassAndLeavesOneThatIsNotDue() throws Exception {
        EventRecord due= urlEvent("due", "/Projects/due.txt", false, false, true, NONE, NONE, NONE);
        events.insert(due);
        EventRecord later= urlEvent("later", "/Projects/later.txt", false, false, true, NONE, NONE, NONE);
        // Hour 15 doesn't match 14:30, so this event must not run.
        later.m_hour= "15";
        events.insert(later);

        scheduler.runDueEvents(NOW);

        // URLEvent3 ran for the due event: it tried to fetch its resource
        assertTrue(log.toString().contains("URLEvent: Text type, URL: /Projects/due.txt"), log.toString());
        // The name of the event that is not due must appear nowhere in the log, not even in a
        // fetch line.
        assertFalse(log.toString().contains("later"), log.toString());
    }

    @Test
    void dueRule() throws Exception {
        Date yesterday= at(2026, Calendar.DECEMBER, 15, 12, 0);
        Date tomorrow= at(2026, Calendar.DECEMBER, 17, 12, 0);
        EventRecord noClass= urlEvent("noClass", "/x.txt", false, false, false, NONE, NONE, NONE);
        // LICENSE has no action class: running it is logged as failed, and the other events in the
        // same pass still run.
        noClass.m_action= EventAction.LICENSE;
        events.insert(noClass);
        event("every", "*", "*", "*", "*", "*", yesterday, tomorrow);
        // Values can be comma lists with spaces ("9, 14"). Weekday 3 matches this Wednesday while
        // 0 and 6 do not, so weekdays count from 0 for Sunday. Month 12 matches December.
        event("lists", "1,12", "16", "3", "9, 14", "0,30", yesterday, tomorrow);
        // The stop date is midnight today, yet the event still runs at 14:30; likewise
        // startsLaterToday runs before its 23:00 start. The range is therefore compared by day,
        // not by time of day.
        event("stopsEarlierToday", "*", "*", "*", "*", "*", yesterday, at(2026, Calendar.DECEMBER, 16, 0, 0));
        event("startsLaterToday", "*", "*", "*", "*", "*", at(2026, Calendar.DECEMBER, 16, 23, 0), tomorrow);
        event("otherMonth", "11", "*", "*", "*", "*", yesterday, tomorrow);
        event("otherDay", "*", "15,17", "*", "*", "*", yesterday, tomorrow);
        event("otherWeekday", "*", "*", "0,6", "*", "*", yesterday, tomorrow);
        event("otherHour", "*", "*", "*", "4", "*", yesterday, tomorrow);
        event("otherMinute", "*", "*", "*", "*", "3", yesterday, tomorrow);
        // Starts and stops tomorrow, so today is before its range; "stopped" ends yesterday, so
        // today is after its range.
        event("notStarted", "*", "*", "*", "*", "*", tomorrow, tomorrow);
        event("stopped", "*", "*", "*", "*", "*", yesterday, yesterday);

        scheduler.runDueEvents(NOW);

        String out= log.toString();
        assertTrue(out.contains("EventScheduler: event noClass (LICENSE) failed"), out);
        for (String name : new String[] {"every", "lists", "stopsEarlierToday", "startsLaterToday"}) {
            // The trailing newline keeps one event name from matching a longer name that begins
            // with it.
            assertTrue(out.contains("running event " + name + "\n"), name + ": " + out);
        }
        for (String name : new String[] {"otherMonth", "otherDay", "otherWeekday", "otherHour",
                                         "otherMinute", "notStarted", "stopped"}) {
            assertFalse(out.contains("running event " + name), name + ": " + out);
        }
    }
}
