/*
 * Berkeley DB entity recording, for each DbUtl command, its run and purge time categories and its
 * last run and purge times; the three-part constructor derives the primary key through key, so
 * lookups built with key find the same record.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Date;

/**
 * When a DbUtl command (type, category, command) last ran and was last purged, and the time
 * categories that schedule both. Keyed by "type:categoryId:commandId".
 */
@Entity(version=1)
public class TFADbUtlSchedule
{
	@PrimaryKey
	private String id;

	private String type;
	private String categoryId;
	private String commandId;
	private String timeCategory;
	private String purgeTimeCategory;
	private Date lastRun;
	private Date lastPurge;

	/**
	 * Used by the persistence layer when reading records; id and the three parts stay null until
	 * filled from storage.
	 */
	public TFADbUtlSchedule()
	{
	}

	public TFADbUtlSchedule(String type, String categoryId, String commandId)
	{
		this.id = key(type, categoryId, commandId);
		this.type = type;
		this.categoryId = categoryId;
		this.commandId = commandId;
	}

	/**
	 * Joins the parts with colons, so key("os", "cpu", "top") gives "os:cpu:top"; a null part
	 * becomes the text "null" by string concatenation.
	 */
	public static String key(String type, String categoryId, String commandId)
	{
		return type + ":" + categoryId + ":" + commandId;
	}

	public String getType()
	{
		return type;
	}

	public String getCategoryId()
	{
		return categoryId;
	}

	public String getCommandId()
	{
		return commandId;
	}

	public String getTimeCategory()
	{
		return timeCategory;
	}

	public void setTimeCategory(String timeCategory)
	{
		this.timeCategory = timeCategory;
	}

	public String getPurgeTimeCategory()
	{
		return purgeTimeCategory;
	}

	public void setPurgeTimeCategory(String purgeTimeCategory)
	{
		this.purgeTimeCategory = purgeTimeCategory;
	}

	public Date getLastRun()
	{
		return lastRun;
	}

	public void setLastRun(Date lastRun)
	{
		this.lastRun = lastRun;
	}

	public void setLastPurge(Date lastPurge)
	{
		this.lastPurge = lastPurge;
	}
}
