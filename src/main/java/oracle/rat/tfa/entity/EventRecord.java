package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Persistent;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.singletons.DbManager;

/**
 * What the stored events (instance startups and shutdowns, generic events, ADR incidents) have
 * in common: an id, the host and file they were found in, when, and the line that told of them.
 */
@Persistent
abstract class EventRecord
{
	@PrimaryKey
	String eventId;

	String hostname;
	String fileName;
	Date eventTime;
	String text;

	EventRecord()
	{
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * Stores this event, found at a line of a file, and returns its id (what -event takes). The id
	 * is made of the host, the time and the line, so a line read again by a later scan is stored once.
	 */
	@SuppressWarnings("unchecked")
	public String store(String hostname, String fileName, Date eventTime, String text)
	{
		this.eventId = hostname + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(eventTime) + "_"
				+ Integer.toHexString((fileName + text).hashCode());
		this.hostname = hostname;
		this.fileName = fileName;
		this.eventTime = eventTime;
		this.text = text;
		DbManager.getInstance().getAllEntities((Class<EventRecord>) getClass()).put(this);
		return eventId;
	}

	static <E extends EventRecord> E getEvent(Class<E> type, String eventId)
	{
		return DbManager.getInstance().getAllEntities(type).get(eventId);
	}

	/**
	 * Prints the events of one type from the last sinceSecs seconds (all of them when sinceSecs
	 * is negative), one line each, or one XML element each for the hosts (cells) given.
	 */
	static void print(Class<? extends EventRecord> type, PrintWriter out, long sinceSecs, List<?> hosts)
	{
		long since = System.currentTimeMillis() - sinceSecs * 1000;
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		EntityCursor<? extends EventRecord> cursor = DbManager.getInstance().getAllEntities(type).entities(null, cc);
		try
		{
			for (EventRecord e : cursor)
			{
				if (sinceSecs >= 0 && (e.eventTime == null || e.eventTime.getTime() < since))
					continue;
				if (hosts == null)
					out.println(type.getSimpleName() + " : " + e.eventId + " : " + e.hostname + " : " + e.eventTime + " : "
							+ e.fileName + " : " + e.text);
				else if (hosts.contains(e.hostname))
					out.println("<event type=\"" + type.getSimpleName() + "\" id=\"" + e.eventId + "\" host=\"" + e.hostname
							+ "\" time=\"" + e.eventTime + "\" file=\"" + e.fileName + "\"/>");
			}
		}
		finally
		{
			cursor.close();
		}
	}
}
