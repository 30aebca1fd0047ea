/*
 * Berkeley DB persistent entity for log events of no particular kind; each static print method
 * hands Generic.class to the inherited print, and delete removes this record by its eventId.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.GenericDA;

/**
 * An event of no particular kind found in a log.
 */
@Entity(version=1)
public class Generic extends EventRecord
{
	public Generic()
	{
	}

	public static void printEvents(PrintWriter out, long sinceSecs)
	{
		print(Generic.class, out, sinceSecs, null);
	}

	public static void printAll(PrintWriter out)
	{
		// Same call as printEvents, but with -1 in place of sinceSecs.
		print(Generic.class, out, -1, null);
	}

	@SuppressWarnings("rawtypes")
	public static void printXMLEvents(PrintWriter out, long sinceSecs, List cells)
	{
		print(Generic.class, out, sinceSecs, cells);
	}

	public Date getEventTime()
	{
		return eventTime;
	}

	public void delete()
	{
		new GenericDA().pIdx.delete(eventId);
	}
}
