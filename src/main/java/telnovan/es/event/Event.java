package telnovan.es.event;

import telnovan.es.db.EventRecord;
import telnovan.es.server.AgentContext;

/**
 * The work of one event action; EventScheduler creates it by the class name that
 * EventAction.getClass gives for the event's action.
 */
public abstract class Event
{
   public abstract void doWork(EventRecord event, AgentContext ctx);
}
