/*
 * Persists one detected event under a composite key made of time, file, matched text and search
 * string, along with trim buffers, extra components and processing flags. The key parts can be
 * read only through getters that read the key, and compareTo orders events by those same four
 * parts. store writes the current state to the event map index.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor;
import oracle.rat.tfa.db.DataAccessor.EventMapDA;
import oracle.rat.tfa.entity.entitykey.EventMapKey;

/**
 * A critical event found by the scanner (or a reboot), which drives automatic collections.
 * Ordered by time, then by file, line and search string.
 */
@Entity(version=1)
public class EventMapEntity implements Comparable<EventMapEntity>
{
	/**
	 * Two events that differ in any one of the four parts become separate records.
	 */
	@PrimaryKey
	private EventMapKey key;

	private long eventStartTrimBuffer;
	private long eventEndTrimBuffer;
	private List<String> extraComponents = new ArrayList<String>();
	private String eventName;
	private String cellIdentifier;
	private boolean notify = false;
	private boolean clusterwide = false;
	private boolean processStatus = false;
	private Date processTime;

	public EventMapEntity()
	{
	}

	public EventMapEntity(Date timestamp, String str, String searchString, long startTrimBuffer, long endTrimBuffer,
			String fileName, List<String> extraComponents)
	{
		// EventMapKey takes the file name before the text, unlike this constructor's parameter
		// order.
		this.key = new EventMapKey(timestamp, fileName, str, searchString);
		this.eventStartTrimBuffer = startTrimBuffer;
		this.eventEndTrimBuffer = endTrimBuffer;
		// Goes through the setter, so the caller's list is copied and a null list becomes empty.
		setExtraComponents(extraComponents);
	}

	public EventMapEntity(Date timestamp, String str, String searchString, long startTrimBuffer, long endTrimBuffer,
			String fileName, List<String> extraComponents, String eventName)
	{
		// Delegates the key and the buffers, then adds the name, which stays null when the shorter
		// constructor is used.
		this(timestamp, str, searchString, startTrimBuffer, endTrimBuffer, fileName, extraComponents);
		this.eventName = eventName;
	}

	public Date getTimestamp()
	{
		return key.getTimestamp();
	}

	public String getStr()
	{
		return key.getStr();
	}

	public String getSearchString()
	{
		return key.getSearchString();
	}

	public String getFileName()
	{
		return key.getFileName();
	}

	public String getEventName()
	{
		return eventName;
	}

	public long getEventStartTrimBuffer()
	{
		return eventStartTrimBuffer;
	}

	public long getEventEndTrimBuffer()
	{
		return eventEndTrimBuffer;
	}

	public List<String> getExtraComponents()
	{
		return extraComponents;
	}

	public void setExtraComponents(List<String> extraComponents)
	{
		this.extraComponents = extraComponents == null ? new ArrayList<String>() : new ArrayList<String>(extraComponents);
	}

	public String getCellIdentifier()
	{
		return cellIdentifier;
	}

	public void setCellIdentifier(String cellIdentifier)
	{
		this.cellIdentifier = cellIdentifier;
	}

	public boolean isNotify()
	{
		return notify;
	}

	public void setNotify(boolean notify)
	{
		this.notify = notify;
	}

	public boolean isClusterwide()
	{
		return clusterwide;
	}

	public void setClusterwide(boolean clusterwide)
	{
		this.clusterwide = clusterwide;
	}

	public boolean isProcessStatus()
	{
		return processStatus;
	}

	public void setProcessStatus(boolean processStatus)
	{
		this.processStatus = processStatus;
	}

	public Date getProcessTime()
	{
		return processTime;
	}

	public void setProcessTime(Date processTime)
	{
		this.processTime = processTime;
	}

	public synchronized void store()
	{
		// Synchronized on this instance; each call builds a new accessor and puts the record
		// through its primary index, keyed by the event key.
		DataAccessor.put(new EventMapDA().pIdx, this);
	}

	@Override
	public int compareTo(EventMapEntity o)
	{
		// Earlier timestamps sort first; ties fall to file name, then text, then search string, so
		// two events at the same time in "a.log" and "b.log" put a before b. Every part must be
		// non-null.
		int c = getTimestamp().compareTo(o.getTimestamp());
		if (c == 0)
			c = getFileName().compareTo(o.getFileName());
		if (c == 0)
			c = getStr().compareTo(o.getStr());
		if (c == 0)
			c = getSearchString().compareTo(o.getSearchString());
		return c;
	}
}
