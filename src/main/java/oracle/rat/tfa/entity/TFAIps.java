/*
 * Berkeley DB entity keyed by IPS collection id, holding the request time and the command
 * arguments as plain settable fields.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Date;

/**
 * A pending IPS collection: when it was asked for and its command arguments.
 */
@Entity(version=1)
public class TFAIps
{
	@PrimaryKey
	private String collectionId;

	private Date timestamp;
	private String cmdArgs;

	public TFAIps()
	{
	}

	/**
	 * Only the key is set here; timestamp and cmdArgs stay null until their setters run.
	 */
	public TFAIps(String collectionId)
	{
		this.collectionId = collectionId;
	}

	public String getCollectionId()
	{
		return collectionId;
	}

	public Date getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
	}

	public String getCmdArgs()
	{
		return cmdArgs;
	}

	public void setCmdArgs(String cmdArgs)
	{
		this.cmdArgs = cmdArgs;
	}
}
