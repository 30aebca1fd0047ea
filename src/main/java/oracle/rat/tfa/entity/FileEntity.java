package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.singletons.MatchDates;
import oracle.rat.tfa.singletons.MatchFileTypes;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.DateSearchResult;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The inventory record of one diagnostic file, keyed by its absolute path: where it belongs,
 * its type, size and the time range its lines cover, and the scanner's checkpoint in it.
 */
@Entity(version=1)
public class FileEntity
{
	// Lines read from the head, and bytes read from the tail, when a file is sampled for dates.
	private static final int SAMPLE_LINES = 1000;
	private static final long SAMPLE_TAIL_BYTES = 64 * 1024;

	@PrimaryKey
	private String fileName;

	private String shortName;
	private String baseDirectory;
	private String hostname;
	private String database = "";
	private String instance = "";
	public String srNumber = "";
	private String component;
	private String type;
	private String category;
	private String alsoCollectFor;
	private String oracleVersion;
	private long fileSize;
	private Date lastModified;
	private int numberOfLines = 0;
	private Date firstTime;
	private Date lastTime;
	private String datePattern;
	private boolean useDfOnly = false;
	private int keepHeaderLines = 0;
	private boolean realTimeTail = false;
	private boolean alertLog = false;
	private boolean isCore = false;
	public boolean isTrimFile = false;
	private boolean analysisStarted = false;
	private Date analysisTimestamp;
	private long offset = 0;
	private int offsetFromTimeStamp = 0;

	public FileEntity()
	{
	}

	public FileEntity(File file)
	{
		this.fileName = file.getAbsolutePath();
		this.shortName = file.getName();
		this.hostname = Global.myhostname;
		this.alertLog = shortName.matches("alert.*\\.log");
		this.isCore = shortName.matches("core([._].*)?");
		updateFromFile(file);
		DirectoryMappingType mapping = DirectoryMappings.getInstance().lookForDirectory(fileName);
		if (mapping == null)
		{
			TFACLogger.inventorylogger.debug("Directory Mapping is null for file: " + fileName + " Not adding to TFA");
			return;
		}
		this.baseDirectory = mapping.directoryPath;
		this.database = mapping.database == null ? "" : mapping.database;
		this.instance = mapping.instance == null ? "" : mapping.instance;
		this.srNumber = mapping.srNumber == null ? "" : mapping.srNumber;
	}

	public String getFileName() { return fileName; }
	public String getShortName() { return shortName; }
	public String getBaseDirectory() { return baseDirectory; }
	public String getHostname() { return hostname; }
	public String getDatabase() { return database; }
	public String getInstance() { return instance; }
	public String getComponent() { return component; }
	public void setComponent(String component) { this.component = component; }
	public String getType() { return type; }
	public String getCategory() { return category; }
	public String getAlsoCollectFor() { return alsoCollectFor; }
	public String getOracleVersion() { return oracleVersion; }
	public void setOracleVersion(String oracleVersion) { this.oracleVersion = oracleVersion; }
	public long getFileSize() { return fileSize; }
	public Date getLastModified() { return lastModified; }
	public int getNumberOfLines() { return numberOfLines; }
	public void setNumberOfLines(int numberOfLines) { this.numberOfLines = numberOfLines; }
	public Date getFirstTime() { return firstTime; }
	public void setFirstTimestamp(Date firstTime) { this.firstTime = firstTime; }
	public Date getLastTime() { return lastTime; }
	public void setLastTimestamp(Date lastTime) { this.lastTime = lastTime; }
	public String getDatePattern() { return datePattern; }
	public void setDatePattern(String datePattern) { this.datePattern = datePattern; }
	public boolean isUseDfOnly() { return useDfOnly; }
	public void setUseDfOnly(boolean useDfOnly) { this.useDfOnly = useDfOnly; }
	public int getKeepHeaderLines() { return keepHeaderLines; }
	public void setKeepHeaderLines(int keepHeaderLines) { this.keepHeaderLines = keepHeaderLines; }
	public boolean isRealTimeTail() { return realTimeTail; }
	public boolean isAlertLog() { return alertLog; }
	public boolean getIsCore() { return isCore; }
	public boolean getAnalysisStarted() { return analysisStarted; }
	public void setAnalysisStarted() { this.analysisStarted = true; }
	public Date getAnalysisTimestamp() { return analysisTimestamp; }
	public void setAnalysisTimestamp(Date analysisTimestamp) { this.analysisTimestamp = analysisTimestamp; }
	public long getOffset() { return offset; }
	public void setOffset(long offset) { this.offset = offset; }
	public int getOffsetFromTimeStamp() { return offsetFromTimeStamp; }
	public void setOffsetFromTimeStamp(int offsetFromTimeStamp) { this.offsetFromTimeStamp = offsetFromTimeStamp; }

	/**
	 * Takes the first file type whose pattern matches the file name, with its component,
	 * category and settings. The type stays null when none matches.
	 */
	public void setFileType()
	{
		for (Object o : MatchFileTypes.getInstance().getFileTypes())
		{
			FileType ft = (FileType) o;
			if (ft.matches(shortName))
			{
				type = ft.getName();
				category = ft.getCategory();
				if (ft.getComponent() != null)
					component = ft.getComponent();
				realTimeTail = ft.isRealTimeTail();
				useDfOnly = ft.isUseDfOnly();
				keepHeaderLines = ft.getKeepHeaderLines();
				return;
			}
		}
	}

	public void updateFromFile(File file)
	{
		this.fileSize = file.length();
		this.lastModified = new Date(file.lastModified());
	}

	public boolean fileExists()
	{
		return new File(fileName).exists();
	}

	/**
	 * Finds the first timestamp among the first lines, or in the whole file with bruteForce, and
	 * keeps the date pattern that matched it.
	 */
	public void lookForFirstTimestamp(boolean bruteForce)
	{
		try (BufferedReader in = new BufferedReader(new FileReader(fileName)))
		{
			String line;
			int n = 0;
			while ((line = in.readLine()) != null && (bruteForce || n++ < SAMPLE_LINES))
			{
				Date d = dateOf(line);
				if (d != null)
				{
					firstTime = d;
					return;
				}
			}
		}
		catch (IOException e)
		{
			TFACLogger.inventorylogger.info("Cannot read file " + fileName + " : " + e.getMessage());
		}
	}

	/**
	 * Sets the last timestamp from the last dated line of the file's tail, or of the whole file
	 * with bruteForce.
	 */
	public void setLastTimestamp(boolean bruteForce)
	{
		try (BufferedReader in = openAt(bruteForce ? 0 : new File(fileName).length() - SAMPLE_TAIL_BYTES))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				Date d = dateOf(line);
				if (d != null)
					lastTime = d;
			}
		}
		catch (IOException e)
		{
			TFACLogger.inventorylogger.info("Cannot read file " + fileName + " : " + e.getMessage());
		}
	}

	/**
	 * A reader from the first whole line at or after offset from (the start when from <= 0).
	 */
	private BufferedReader openAt(long from) throws IOException
	{
		FileInputStream in = new FileInputStream(fileName);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		if (from > 0)
		{
			in.skip(from);
			reader.readLine();
		}
		return reader;
	}

	private Date dateOf(String line)
	{
		DateSearchResult result = MatchDates.getInstance().searchForDate(line, this);
		if (result == null || result.getDateFound() == null)
			return null;
		if (result.getDft() != null)
			datePattern = result.getDft().getDatePatternExpression();
		return result.getDateFound();
	}

	/**
	 * True when the file's time range, or its last modification when no range is known, overlaps
	 * from..to.
	 */
	public boolean doesFileContainDates(Date from, Date to)
	{
		Date last = lastTime != null ? lastTime : lastModified;
		return (firstTime == null || !firstTime.after(to)) && (last == null || !last.before(from));
	}

	/**
	 * True when the file is over the trim size and holds lines from before from or after to, so
	 * a trimmed copy would be smaller.
	 */
	public boolean isExcessive(Date from, Date to, boolean isManual)
	{
		if (fileSize <= Global.getTrimsize() || firstTime == null)
			return false;
		return firstTime.before(from) || (lastTime != null && lastTime.after(to));
	}

	/**
	 * Writes the header lines and the lines dated from..to (undated lines go with the line
	 * before) to trimDir, and returns an entity for that copy, or null on failure.
	 */
	public FileEntity createTrimmedFile(Date from, Date to, File trimDir, boolean isManual)
	{
		File trimmed = new File(trimDir, shortName);
		trimDir.mkdirs();
		try (BufferedReader in = new BufferedReader(new FileReader(fileName));
				BufferedWriter out = new BufferedWriter(new FileWriter(trimmed)))
		{
			String line;
			int n = 0;
			boolean inRange = false;
			while ((line = in.readLine()) != null)
			{
				Date d = dateOf(line);
				if (d != null)
					inRange = !d.before(from) && !d.after(to);
				if (n++ < keepHeaderLines || inRange)
				{
					out.write(line);
					out.newLine();
				}
			}
		}
		catch (IOException e)
		{
			TFACLogger.collectionlogger.error("Failed to trim file " + fileName + " : " + e.getMessage());
			return null;
		}
		return copyEntity(trimmed, true);
	}

	/**
	 * Copies the last lines of the file, reading at most maxMB from its end, to destDir and
	 * returns an entity for the copy, or null on failure.
	 */
	public FileEntity getLastLines(int lines, String destDir, int maxMB)
	{
		File tail = new File(destDir, shortName);
		ArrayDeque<String> kept = new ArrayDeque<String>();
		try (BufferedReader in = openAt(new File(fileName).length() - (long) maxMB * 1024 * 1024);
				BufferedWriter out = new BufferedWriter(new FileWriter(tail)))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				kept.addLast(line);
				if (kept.size() > lines)
					kept.removeFirst();
			}
			for (String l : kept)
			{
				out.write(l);
				out.newLine();
			}
		}
		catch (IOException e)
		{
			TFACLogger.collectionlogger.error("Failed to copy last lines of " + fileName + " : " + e.getMessage());
			return null;
		}
		return copyEntity(tail, false);
	}

	private FileEntity copyEntity(File copy, boolean trimmed)
	{
		FileEntity fe = new FileEntity();
		fe.fileName = copy.getAbsolutePath();
		fe.shortName = copy.getName();
		fe.fileSize = copy.length();
		fe.isTrimFile = trimmed;
		return fe;
	}

	private static String xml(Object value)
	{
		return value == null ? "" : value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * One file element of a collection's inventory XML; dates are written as milliseconds.
	 */
	public String dumpXML()
	{
		return "<file>\n<filename>" + xml(fileName) + "</filename>\n<component>" + xml(component)
				+ "</component>\n<type>" + xml(type) + "</type>\n<database>" + xml(database)
				+ "</database>\n<instance>" + xml(instance) + "</instance>\n<hostname>" + xml(hostname)
				+ "</hostname>\n<filesize>" + fileSize + "</filesize>\n<lastmodified>"
				+ (lastModified == null ? "" : lastModified.getTime()) + "</lastmodified>\n<firsttime>"
				+ (firstTime == null ? "" : firstTime.getTime()) + "</firsttime>\n<lasttime>"
				+ (lastTime == null ? "" : lastTime.getTime()) + "</lasttime>\n</file>\n";
	}

	private Map<String, String> attributes()
	{
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("file", fileName);
		attrs.put("component", component);
		attrs.put("type", type);
		attrs.put("database", database);
		attrs.put("instance", instance);
		attrs.put("hostname", hostname);
		attrs.put("directory", baseDirectory);
		return attrs;
	}

	public void printFileDetails(PrintWriter out, String cellName)
	{
		if (cellName != null)
			out.println("Cell Name : " + cellName);
		out.println("File Name : " + fileName);
		out.println("Component : " + component + " Type : " + type + " Database : " + database + " Instance : " + instance);
		out.println("Size : " + fileSize + " Lines : " + numberOfLines + " Last Modified : " + lastModified);
		out.println("First Timestamp : " + firstTime + " Last Timestamp : " + lastTime);
	}

	public synchronized void store()
	{
		store(new FileEntityDA());
	}

	public synchronized void store(FileEntityDA da)
	{
		DataAccessor.put(da.pIdx, this);
	}

	/**
	 * searchInventory: prints every stored file whose attributes (file, component, type,
	 * database, instance, hostname, directory) contain each given value, ignoring case.
	 */
	@SuppressWarnings("rawtypes")
	public static void getFilesFromStore(PrintWriter out, HashMap argsMap)
	{
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		EntityCursor<FileEntity> cursor = new FileEntityDA().pIdx.entities(null, cc);
		try
		{
			for (FileEntity fe : cursor)
			{
				Map<String, String> attrs = fe.attributes();
				boolean match = true;
				for (Iterator it = argsMap.entrySet().iterator(); it.hasNext() && match;)
				{
					Map.Entry arg = (Map.Entry) it.next();
					String value = attrs.get(arg.getKey().toString().toLowerCase());
					match = value != null && value.toLowerCase().contains(arg.getValue().toString().toLowerCase());
				}
				if (match)
					fe.printFileDetails(out, null);
			}
		}
		finally
		{
			cursor.close();
		}
	}

	/**
	 * Offline mode: copying the inventory to an Oracle database has no connection to use here.
	 */
	public static void dumpFilestoOracle()
	{
		TFACLogger.inventorylogger.error("FileEntity: no Oracle DB connection to dump files to");
	}

	/**
	 * Queues one metadata document per stored file for the index_metadata indexer.
	 */
	public static void dumpFilesFromStoreToLucene()
	{
		LinkedBlockingQueue<LuceneDocument> queue = Global.indexDocumentsQueue.get("index_metadata");
		if (queue == null)
		{
			TFACLogger.inventorylogger.error("FileEntity: no index_metadata queue to dump files to");
			return;
		}
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		EntityCursor<FileEntity> cursor = new FileEntityDA().pIdx.entities(null, cc);
		try
		{
			for (FileEntity fe : cursor)
			{
				Document doc = new Document();
				for (Map.Entry<String, String> attr : fe.attributes().entrySet())
				{
					if (attr.getValue() != null)
						doc.add(new StringField(attr.getKey(), attr.getValue(), Field.Store.YES));
				}
				queue.offer(new LuceneDocument(doc, null));
			}
		}
		finally
		{
			cursor.close();
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof FileEntity && fileName != null && fileName.equals(((FileEntity) obj).fileName);
	}

	@Override
	public int hashCode()
	{
		return fileName == null ? 0 : fileName.hashCode();
	}
}
