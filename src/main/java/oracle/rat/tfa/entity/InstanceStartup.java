/*
 * Berkeley DB persistent entity for instance startups; the static methods pass
 * InstanceStartup.class to the inherited print and getEvent, so only records of this class are
 * printed or fetched.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

/**
 * A database instance startup found in an alert log.
 */
@Entity(version=1)
public class InstanceStartup extends EventRecord
{
	public InstanceStartup()
	{
	}

	public static void printEvents(PrintWriter out, long sinceSecs)
	{
		print(InstanceStartup.class, out, sinceSecs, null);
	}

	public static void printAll(PrintWriter out)
	{
		print(InstanceStartup.class, out, -1, null);
	}

	@SuppressWarnings("rawtypes")
	public static void printXMLEvents(PrintWriter out, long sinceSecs, List cells)
	{
		print(InstanceStartup.class, out, sinceSecs, cells);
	}

	/**
	 * The startup time is the inherited eventTime; no separate field is stored for it.
	 */
	public Date getStartupTime()
	{
		return eventTime;
	}

	public static InstanceStartup getEvent(String eventId)
	{
		return getEvent(InstanceStartup.class, eventId);
	}
}
