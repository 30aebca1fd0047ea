/*
 * Berkeley DB persistent entity for instance shutdowns; the static methods pass
 * InstanceShutdown.class to the inherited print and getEvent, so only records of this class are
 * printed or fetched.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

/**
 * A database instance shutdown found in an alert log.
 */
@Entity(version=1)
public class InstanceShutdown extends EventRecord
{
	public InstanceShutdown()
	{
	}

	public static void printEvents(PrintWriter out, long sinceSecs)
	{
		print(InstanceShutdown.class, out, sinceSecs, null);
	}

	public static void printAll(PrintWriter out)
	{
		print(InstanceShutdown.class, out, -1, null);
	}

	@SuppressWarnings("rawtypes")
	public static void printXMLEvents(PrintWriter out, long sinceSecs, List cells)
	{
		print(InstanceShutdown.class, out, sinceSecs, cells);
	}

	/**
	 * The shutdown time is the inherited eventTime; no separate field is stored for it.
	 */
	public Date getShutdownTime()
	{
		return eventTime;
	}

	public static InstanceShutdown getEvent(String eventId)
	{
		return getEvent(InstanceShutdown.class, eventId);
	}
}
