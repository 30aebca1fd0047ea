/*
 * Holds the metadata of one diagnostic collection as a Berkeley DB persistent entity: the
 * requesting user, the nodes, components and events involved, the time range, and the sizes and
 * counts of gathered and trimmed files. The full constructor sets the identity and zip name, and
 * setters fill in the rest. store writes the whole object through DataAccessor.put, which replaces
 * any earlier record that has the same collectionId. setZiplist derives the extra zip names from
 * zipFileName and additionalZipCounter, so both must be set before it is called.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import oracle.rat.tfa.db.DataAccessor;
import oracle.rat.tfa.db.DataAccessor.CollectionDA;

/**
 * One diagnostic collection run, keyed by its id (which starts with its yyyyMMddHHmmss time).
 */
@Entity(version=1)
public class Collection
{
	/**
	 * Storing a second Collection with the same id replaces the first rather than adding another
	 * record.
	 */
	@PrimaryKey
	private String collectionId;

	private Date collectionDate;
	private String masterHost;
	private String hostname;
	private String tag;
	private String zipFileName;
	private String diagcollectLog;
	private String tfaVersion;
	private String tfaBuildId;
	private boolean manual;
	private int score = 0;
	/**
	 * Counts the zips beyond the main one; setZiplist makes one name per count, so a value of 0
	 * leaves ziplist empty.
	 */
	private int additionalZipCounter = 0;
	private List<String> ziplist = new ArrayList<String>();
	private String requestUser;
	private Set<String> nodeList;
	private Set<String> componentList;
	private Set<String> events;
	private Date startTime;
	private Date endTime;
	private String tempFile;
	private long zipFileSize;
	private long collectionTime;
	private int filesInRange;
	private long sizeOfFilesInRange;
	private long sizeOfExtraFiles;
	private long sizeOfFilesBeforeZip;
	private long trimSavings;
	private int numTrimmedFiles;

	/**
	 * The persistence layer needs a no-argument constructor to rebuild stored instances.
	 */
	public Collection()
	{
	}

	public Collection(String collectionId, Date collectionDate, String masterHost, String hostname, String tag,
			String zipFileName, String diagcollectLog, String tfaVersion, String tfaBuildId, boolean manual)
	{
		this.collectionId = collectionId;
		this.collectionDate = collectionDate;
		// The start time defaults to the collection date, and setStartTime can change it later.
		this.startTime = collectionDate;
		this.masterHost = masterHost;
		this.hostname = hostname;
		this.tag = tag;
		this.zipFileName = zipFileName;
		this.diagcollectLog = diagcollectLog;
		this.tfaVersion = tfaVersion;
		this.tfaBuildId = tfaBuildId;
		this.manual = manual;
	}

	public String getCollectionId()
	{
		return collectionId;
	}

	public boolean isManual()
	{
		return manual;
	}

	public String getMasterHost()
	{
		return masterHost;
	}

	public String getTag()
	{
		return tag;
	}

	public String getZipFileName()
	{
		return zipFileName;
	}

	public void setZipFileName(String zipFileName)
	{
		this.zipFileName = zipFileName;
	}

	/**
	 * The zip-info file written beside the zip: "<zip>.txt".
	 */
	public String getZipInfoFileName()
	{
		// Plain concatenation, so a null zip name gives "null.txt" rather than an error.
		return zipFileName + ".txt";
	}

	public String getDiagcollectLog()
	{
		return diagcollectLog;
	}

	public String getTFAVersion()
	{
		return tfaVersion;
	}

	public String getTFABuildId()
	{
		return tfaBuildId;
	}

	public int getScore()
	{
		return score;
	}

	public void setAdditionalZipCounter(int additionalZipCounter)
	{
		this.additionalZipCounter = additionalZipCounter;
	}

	/**
	 * Records the names of the extra zips of a split collection: with a counter of 2, "c.zip"
	 * gives "c_1.zip" and "c_2.zip".
	 */
	public void setZiplist()
	{
		// A new list is built on each call, so calling this again does not append duplicates, and
		// a counter of 0 or less leaves the list empty.
		ziplist = new ArrayList<String>();
		// Removes every ".zip" in the name, not only the ending, and throws NullPointerException
		// if zipFileName is unset; a name with no ".zip" is used whole, so "c" gives "c_1.zip".
		String base = zipFileName.replace(".zip", "");
		for (int i = 1; i <= additionalZipCounter; i++)
		{
			ziplist.add(base + "_" + i + ".zip");
		}
	}

	public String getRequestUser()
	{
		return requestUser;
	}

	public void setRequestUser(String requestUser)
	{
		this.requestUser = requestUser;
	}

	public Set<String> getNodeList()
	{
		return nodeList;
	}

	public void setNodeList(Set<String> nodeList)
	{
		this.nodeList = nodeList;
	}

	public Set<String> getComponentList()
	{
		return componentList;
	}

	public void setComponentList(Set<String> componentList)
	{
		this.componentList = componentList;
	}

	public Set<String> getEvents()
	{
		return events;
	}

	public void setEvents(Set<String> events)
	{
		this.events = events;
	}

	public Date getStartTime()
	{
		return startTime;
	}

	public void setStartTime(Date startTime)
	{
		this.startTime = startTime;
	}

	public Date getEndTime()
	{
		return endTime;
	}

	public void setEndTime(Date endTime)
	{
		this.endTime = endTime;
	}

	public String getTempFile()
	{
		return tempFile;
	}

	public void setTempFile(String tempFile)
	{
		this.tempFile = tempFile;
	}

	public long getZipFileSize()
	{
		return zipFileSize;
	}

	public void setZipFileSize(long zipFileSize)
	{
		this.zipFileSize = zipFileSize;
	}

	public long getCollectionTime()
	{
		return collectionTime;
	}

	public void setCollectionTime(long collectionTime)
	{
		this.collectionTime = collectionTime;
	}

	public int getFilesInRange()
	{
		return filesInRange;
	}

	public void setFilesInRange(int filesInRange)
	{
		this.filesInRange = filesInRange;
	}

	public long getSizeOfFilesInRange()
	{
		return sizeOfFilesInRange;
	}

	public void setSizeOfFilesInRange(long sizeOfFilesInRange)
	{
		this.sizeOfFilesInRange = sizeOfFilesInRange;
	}

	public long getSizeOfExtraFiles()
	{
		return sizeOfExtraFiles;
	}

	public void setSizeOfExtraFiles(long sizeOfExtraFiles)
	{
		this.sizeOfExtraFiles = sizeOfExtraFiles;
	}

	public long getSizeOfFilesBeforeZip()
	{
		return sizeOfFilesBeforeZip;
	}

	public void setSizeOfFilesBeforeZip(long sizeOfFilesBeforeZip)
	{
		this.sizeOfFilesBeforeZip = sizeOfFilesBeforeZip;
	}

	public long getTrimSavings()
	{
		return trimSavings;
	}

	public void setTrimSavings(long trimSavings)
	{
		this.trimSavings = trimSavings;
	}

	public int getNumTrimmedFiles()
	{
		return numTrimmedFiles;
	}

	public void setNumTrimmedFiles(int numTrimmedFiles)
	{
		this.numTrimmedFiles = numTrimmedFiles;
	}

	public synchronized void store()
	{
		// Synchronized on this object, so two threads storing the same Collection write it one
		// after the other; each call opens a fresh CollectionDA index and commits in its own
		// transaction.
		DataAccessor.put(new CollectionDA().pIdx, this);
	}
}
