/*
 * Berkeley DB entity for one zip, keyed by full file name, with its host names, covered start and
 * end dates, creation time, a uuid and an event list; getZipForUUID finds a record by uuid by
 * scanning all of them.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import oracle.rat.tfa.db.DataAccessor.ZipEntityDA;

/**
 * A zip made on this node, or expected from a remote node, keyed by its full path. Its uuid
 * is what remote nodes report back when their zip is done.
 */
@Entity(version=1)
public class ZipEntity
{
	@PrimaryKey
	private String fileNameFull;

	private String fileNameShort;
	private String hostname;
	private String hostnameFull;
	private Date startDate;
	private Date endDate;
	private Date dateCreated;
	private String uuid;
	/**
	 * Defaults to false; only setIsRemote changes it.
	 */
	private boolean isRemote = false;
	@SuppressWarnings("rawtypes")
	private List events;

	public ZipEntity()
	{
	}

	/**
	 * Stamps dateCreated with the current time and gives each new object a fresh random uuid, so
	 * two zips built with the same arguments still differ by uuid.
	 */
	public ZipEntity(String fileNameFull, String fileNameShort, String hostname, String hostnameFull, Date startDate,
			Date endDate)
	{
		this.fileNameFull = fileNameFull;
		this.fileNameShort = fileNameShort;
		this.hostname = hostname;
		this.hostnameFull = hostnameFull;
		this.startDate = startDate;
		this.endDate = endDate;
		this.dateCreated = new Date();
		this.uuid = UUID.randomUUID().toString();
	}

	public String getFileNameFull()
	{
		return fileNameFull;
	}

	public String getFileNameShort()
	{
		return fileNameShort;
	}

	public String getHostname()
	{
		return hostname;
	}

	public String getHostnameFull()
	{
		return hostnameFull;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public Date getDateCreated()
	{
		return dateCreated;
	}

	public String getUuid()
	{
		return uuid;
	}

	/**
	 * Replaces the generated uuid, so once stored, getZipForUUID finds this record only under the
	 * new value.
	 */
	public void changeUuid(String uuid)
	{
		this.uuid = uuid;
	}

	public void setIsRemote(boolean isRemote)
	{
		this.isRemote = isRemote;
	}

	@SuppressWarnings("rawtypes")
	public List getEvents()
	{
		return events;
	}

	@SuppressWarnings("rawtypes")
	public void setEvents(List events)
	{
		this.events = events;
	}

	/**
	 * The stored zip with this uuid, or null.
	 */
	public static ZipEntity getZipForUUID(String uuid)
	{
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		EntityCursor<ZipEntity> cursor = new ZipEntityDA().pIdx.entities(null, cc);
		try
		{
			// A linear scan over every stored zip that returns the first record with an equal
			// uuid; a null uuid argument throws NullPointerException at the first record.
			for (ZipEntity zip : cursor)
			{
				if (uuid.equals(zip.getUuid()))
					return zip;
			}
		}
		finally
		{
			cursor.close();
		}
		return null;
	}
}
