/*
 * Holds one scheduled event, keyed by its name: the schedule fields, start and stop dates, the
 * action name and an optional data record for that action. EventScheduler reads these fields each
 * minute to decide whether the event is due, then creates the action's class and passes it the
 * record.
 */
package telnovan.es.db;

import java.io.Serializable;
import java.util.Date;

/**
 * A scheduled event: when it runs (each time field "*" or a comma list, between the start and
 * stop dates), its action (see EventAction) and the action's data record.
 */
public class EventRecord implements RecordInterface, Serializable {
    static final long serialVersionUID= 20L;

    private String name= null;

    public String m_scheme= null;
    public String m_month= null;
    public String m_day= null;
    public String m_weekday= null;
    public String m_hour= null;
    public String m_minute= null;
    /**
     * EventScheduler compares only the calendar day of these dates (as yyyymmdd), so any time on
     * the stop date keeps the event due through that whole day.
     */
    public Date m_startDate= null;
    public Date m_stopDate= null;
    public String m_action= null;
    /**
     * Duplicated through its own dup, so the depth of the copy depends on the data record's type.
     */
    public RecordInterface m_data= null;

    public EventRecord(
                    String name,
                    String scheme,
                    String month,
                    String day,
                    String weekday,
                    String hour,
                    String minute,
                    Date startDate,
                    Date stopDate,
                    String action,
                    RecordInterface data) {
        this.name= name;
        m_scheme= scheme;
        m_month= month;
        m_day= day;
        m_weekday= weekday;
        m_hour= hour;
        m_minute= minute;
        m_startDate= startDate;
        m_stopDate= stopDate;
        m_action= action;
        m_data= data;
    }

    public String getPrimaryKey() {
        return name;
    }

    public RecordInterface dup() {
        // Date is mutable, so both dates are cloned; null dates and null data are carried over as
        // null.
        return new EventRecord(name, m_scheme, m_month, m_day, m_weekday,
                               m_hour, m_minute, 
                               (m_startDate != null) ? (Date) m_startDate.clone() : null,
                               (m_stopDate != null) ? (Date) m_stopDate.clone() : null,
                               m_action, 
                               (m_data != null) ? m_data.dup() : null);
    }
}
