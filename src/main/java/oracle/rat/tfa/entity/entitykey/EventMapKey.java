/*
 * Composite Berkeley DB key ordered by timestamp first, then file name, matched line and search
 * string, so a scan over keys runs in time order.
 */
package oracle.rat.tfa.entity.entitykey;

import com.sleepycat.persist.model.KeyField;
import com.sleepycat.persist.model.Persistent;

import java.util.Date;

/**
 * Key of an EventMapEntity: when, in which file, the matched line and the search string.
 */
@Persistent
public class EventMapKey
{
	@KeyField(1)
	private Date timestamp;

	@KeyField(2)
	private String fileName;

	@KeyField(3)
	private String str;

	@KeyField(4)
	private String searchString;

	public EventMapKey()
	{
	}

	/**
	 * All four parts are stored as given; none is derived or checked here.
	 */
	public EventMapKey(Date timestamp, String fileName, String str, String searchString)
	{
		this.timestamp = timestamp;
		this.fileName = fileName;
		this.str = str;
		this.searchString = searchString;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getStr()
	{
		return str;
	}

	public String getSearchString()
	{
		return searchString;
	}
}
