/*
 * Builds and refreshes this host's file inventory. It walks configured log directories, creates or
 * updates a stored FileEntity for each file, samples first and last timestamps, and can add new
 * trace files to the metadata Lucene index. run is the entry point: it parses the calling action's
 * arguments and claims the host's InventoryRun record so that one request proceeds at a time. It
 * then picks directories from an explicit list, from requested components, or from all directory
 * mappings. Small directories go through filterAndProcess and processDirectory; larger ones go to
 * processDirectoryFilesInParallel, which hands files to FileProcessorThread workers that signal
 * completion through the shared queue. Per-directory metrics collect in invMetrics and are logged
 * at the end, and keeprunning lets another manager stop this one between files or directories.
 */
package oracle.rat.tfa;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.ThreadInterruptedException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityIndex;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.db.DataAccessor.ScanFileEntityDA;
import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.index.IndexGlobals;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.singletons.IgnoreExtensions;
import oracle.rat.tfa.singletons.IgnoreFilesList;
import oracle.rat.tfa.singletons.MatchFileTypes;
import oracle.rat.tfa.singletons.SpecialFilePatterns;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.FileList;
import oracle.rat.tfa.util.JSONUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RegexFilter;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.Utilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.CanReadFileFilter;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexNotFoundException;

/**
 * One instance serves one inventory request as a thread body. The queue, numWorkers, count and
 * isNewAlertLog fields are shared by every directory the run processes and by that run's worker
 * threads.
 */
public class TFAInventoryManager implements Runnable {

	/**
	 * The calling TFA Action
	 */
	private Action callingAction = null;
	/**
	 * List of directories for sending multiple directories to inventory at once
	 */
	private Set<String> dirList = null;
	
	/**
	 * Checked between files and directories by every processing loop. Another manager clears it
	 * through Global.inventoryManagerThread to stop this run, and volatile makes that write
	 * visible to this thread without locking.
	 */
	public volatile boolean keeprunning = true;
	/**
	 * Set when a realtime-tailed file gets its first ScanFileEntity, including from worker
	 * threads. After a completed run it triggers adding tailing threads or queuing a startrtscan
	 * action, and then it is reset.
	 */
	private boolean isNewAlertLog=false;
	/**
	 * Capacity is one, so offer succeeds only when no dump thread is queued. At most one
	 * DumpInventoryXMLThread is started at a time, and the thread removes itself with poll when
	 * its dump finishes.
	 */
	public static LinkedBlockingQueue<DumpInventoryXMLThread> dumpXmlQueue = new LinkedBlockingQueue<DumpInventoryXMLThread>(1);
	/**
	 * Converts epoch milliseconds to whole minutes when computing how far back the parallel path's
	 * file list should reach.
	 */
	public static final long MINUTE_MILLIS = 60 * 1000;
	 
	/**
	 * Stores the metrics for the entire Inventory Process
	 */
	private Map<String, Object> invMetrics = new HashMap<String, Object>();
	
	/**
	 * Directory filter that skips directories resolving to their own parent (e.g. symlink loops)
	 */
	public TrueFileFilter dirFilter = new TrueFileFilter() {
		// Accepts a directory unless its real path, with symlinks resolved, is the same file as
		// its parent. This stops recursion into a link that points back up, such as a link to
		// '..'.
		public boolean accept(File dir) {
			try {
				Path realPath = dir.toPath().toRealPath();
				Path parentPath = dir.getParentFile().toPath();
				TFACLogger.inventorylogger.debug("Inv dir filter: Input  Dir - " + dir);
				TFACLogger.inventorylogger.debug("Inv dir filter: Real   Dir - " + realPath);
				TFACLogger.inventorylogger.debug("Inv dir filter: Parent Dir - " + parentPath);
				if (!Files.isSameFile(realPath, parentPath)) {
					return true;
				}
				return false;
			} catch (Exception e) {
				TFACLogger.inventorylogger.debug("Inv dir filter: Exception found for " + dir.toString());
				// Any failure to resolve the path accepts the directory rather than pruning the
				// subtree, including a root that has no parent file.
				return true;
			}
		}
	};
	
	/**
	 * Leaves callingAction and dirList null. run reads the action's arguments and updates its
	 * status, so run needs one of the other constructors.
	 */
	public TFAInventoryManager()
	{
	}
	
	public TFAInventoryManager(Action callingAction)
	{
		this.callingAction = callingAction;
	}
	
	/**
	 * A non-null dirList makes run inventory exactly these paths through inventoryByDirectory
	 * instead of selecting directories by component.
	 */
	public TFAInventoryManager(Action callingAction, Set<String> dirList)
	{
		this.callingAction = callingAction;
		this.dirList = dirList;
	}
	
	/**
	 * Formats the current local time as yyyy/MM/dd HH:mm:ss. A new SimpleDateFormat is made on
	 * each call because that class is not thread-safe.
	 */
	private static String getDateTime()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();
		return sdf.format(date);
	}


	/**
	 * Return true if an Inventory run is in progress
	 * Return false if no inventory has ever run
	 */
	public static boolean isInventoryRunning() {
		Host host = new Host();
		InventoryRunDA invRunDA = new InventoryRunDA();
		// The run record is keyed by host name, so this reflects only this host's inventory. A
		// missing record counts as not running.
		InventoryRun invRun = invRunDA.pIdx.get(host.getHostname());
		if(invRun != null && invRun.isRunning()){
			return true;
		}else{
			return false;
		}
	}

    /**
     * method to process and add/update files for a particular directory
     * @param parentdir
     */
	private void processDir(String parentdir) {
		// A sequential variant that inventories every file under parentdir, with no age,
		// ignore-list or ASCII filtering. It does not index files or register them for tailing,
		// and it stores each entity without checking its base directory.
		final boolean sampleFiles = true;
		long t1 = System.currentTimeMillis();
		// Maps each file type's name to its FileType so that an entity's type string can be turned
		// into its inventory action.
		Vector fileTypes = MatchFileTypes.getInstance().getFileTypes();
        Map fileTypesMap = new HashMap();
        for (Iterator i = fileTypes.iterator(); i.hasNext();) {
        	FileType ft = (FileType) i.next();
        	fileTypesMap.put(ft.getName(), ft);
        }
        // This filter accepts everything, so every file found recursively is inventoried.
        FilenameFilter filter = new FilenameFilter(){
			@Override
			public boolean accept(File dir, String name) {
				return true;
			}
        };
        long t2 = System.currentTimeMillis();
    	
        @SuppressWarnings("unchecked")
		Collection<File> files = FileList.listFiles(new File(parentdir), filter, true);
        long t3 = System.currentTimeMillis();
        TFACLogger.inventorylogger.error("Time taken to list files in milliseconds : " + (t3-t2) + " for : " + parentdir);
    	
        TFACLogger.inventorylogger.debug("Got list of files to process : " + files.size());
        
        FileEntity entity=null;
        for (File file : files) {
        	long t4 = System.currentTimeMillis();
        	// The absolute path is the primary key of the stored FileEntity. Null means the file
        	// has never been inventoried.
        	entity = new FileEntityDA().pIdx.get(file.getAbsolutePath());
        	long t5 = System.currentTimeMillis();
        	TFACLogger.inventorylogger.error("Time taken to look up entity in milliseconds : " + (t5-t4) + " for : " + file.getAbsolutePath());
        	
        	/**
        	 * InventoryThread Interrupt Poll
        	 */
        	if (Thread.currentThread().isInterrupted()) {
    			//Thread was interrupted, so stop processing
        		TFACLogger.inventorylogger.info("InventoryThread interrupted while iterating files.");
    			return;
    		}
        	
        	if (entity == null){
        		//file not found, add it
        		TFACLogger.inventorylogger.debug("Adding new file to TFA: " + file.getAbsolutePath());
            	entity = new FileEntity(file);

            }else{
            	//update it.
            	TFACLogger.inventorylogger.debug("Updating file in TFA: " + file.getAbsolutePath());
            	entity.updateFromFile(file);
            }
        	
        	long t6 = System.currentTimeMillis();
        	// File type detection runs only once per entity, so a type stored on an earlier pass
        	// is kept.
        	if(entity.getType()==null)
        		entity.setFileType();
        	long t7 = System.currentTimeMillis();
        	TFACLogger.inventorylogger.error("Time taken to set file type in milliseconds : " + (t7-t6) + " for : " + file.getAbsolutePath());
        	
        	//If the file type is NULL, don't both looking at it.
        	if(entity.getType()!=null && sampleFiles && Properties.samplingEnabled) {
        		// Only types whose inventory action is SAMPLE, compared case-insensitively, get
        		// timestamp sampling. Any other typed file still gets its line count.
        		boolean sample = false;
        		FileType ft = (FileType) fileTypesMap.get(entity.getType());
        		
        		if(ft.getInventoryAction()!=null && ft.getInventoryAction().equalsIgnoreCase("SAMPLE")) {
        			sample = true;
        		}
        		
        		// Counts the number of lines
                try {
            		entity.setNumberOfLines(FileList.countLines(file.getPath()));
				} catch (IOException e) {
					TFACLogger.inventorylogger.info("Cannot count lines for file " + file.getPath());
					e.printStackTrace();
				} 
        		
        		// Special files take their time range from the file name instead of from sampling.
        		boolean isSpecial = isSpecialFile(entity.getFileName());
        		
        		//Main file sampling Logic
        		if(sample && !isSpecial) {
        			TFACLogger.inventorylogger.debug("Sampling file : " + entity.getFileName());
        			// Gets a big chunk of lines from the file (or the whole file) and looks for timestamps in the chunk.
        			
        			long startTimeMillis = System.currentTimeMillis();
        			// Passing false tries the normal chunk search first. Passing true, used below
        			// only when that search fails and a date pattern is known, is the brute-force
        			// search.
        			entity.lookForFirstTimestamp(false);
        			long endTimeMillis = System.currentTimeMillis();
        			
        			TFACLogger.inventorylogger.debug("Done looking for first timestamp : " + entity.getFirstTime());
	        			
	    			// Uses brute force to find the timestamps if previous step fails
	    			if(entity.getFirstTime()==null && entity.getDatePattern()!=null){
	    				TFACLogger.inventorylogger.info("Could not find first time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern() );
	    				entity.lookForFirstTimestamp(true);
	    			}
	    			
	    			// The last timestamp is sought only once a first one exists, so a file with no
	    			// first timestamp keeps neither.
	    			if(entity.getFirstTime()!=null){
	    				long lastStartTimeMillis = 0;
	    				long lastEndTimeMillis = 0;
	    				TFACLogger.inventorylogger.debug("Started looking for lastTimestamp : " + System.currentTimeMillis()/1000);
		    			lastStartTimeMillis = System.currentTimeMillis();
	                    entity.setLastTimestamp(false);
	        			lastEndTimeMillis = System.currentTimeMillis();
	        			
	    				TFACLogger.inventorylogger.debug("Done looking for lastTimestamp : " + entity.getLastTime() + " " + System.currentTimeMillis()/1000);
	    				
	    				// Uses brute force to find the timestamps if previous step fails
	    				if(entity.getLastTime()==null && entity.getDatePattern()!=null){
	        				TFACLogger.inventorylogger.info("Could not find last time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern());
	        				entity.setLastTimestamp(true);
	        			}
	    				TFACLogger.inventorylogger.info("Time taken to get firstTimestamp in milliseconds : " + (endTimeMillis-startTimeMillis) + " Time taken to get lastTimestamp in milliseconds : " + (lastEndTimeMillis-lastStartTimeMillis) + " for file : " + entity.getFileName());
	    			}else{
	    				TFACLogger.inventorylogger.info("Could not find first time stamp for " + entity.getFileName() + " after bruteforce");
	    			}
        		}
        		
        		
        		//Setting first/last timestamps for spcial files if it was not calculated in the previous step
        		if(isSpecial) {
        			String fName = entity.getFileName();
        			TFACLogger.inventorylogger.debug("Found special file : " + fName);

        			//Trying to get dates from file name
        			try {
						// Takes the text between the last underscore and .dat as a yy.MM.dd.HHmm
						// stamp. If the name has no .dat, lastIndexOf returns -1, substring
						// throws, and the outer catch only logs it.
						String tStamp = fName.substring(fName.lastIndexOf("_") + 1, fName.lastIndexOf(".dat"));
						SimpleDateFormat formatter = new SimpleDateFormat("yy.MM.dd.HHmm"); 

						Date firstDate = null;
						try {
							firstDate = formatter.parse(tStamp);
						} catch (ParseException e) {
							e.printStackTrace();
						}

						entity.setFirstTimestamp(firstDate);

						// The last timestamp is set to one hour after the first. If parsing
						// failed, firstDate is null, setTime throws, and the outer catch leaves
						// the last timestamp unset.
						Calendar cal = Calendar.getInstance();
						cal.setTime(firstDate);
						cal.add(Calendar.HOUR_OF_DAY, 1);
						Date lastDate = cal.getTime();

						entity.setLastTimestamp(lastDate);
						
						TFACLogger.inventorylogger.debug("First timestamp : " + entity.getFirstTime());
						TFACLogger.inventorylogger.debug("Last timestamp : " + entity.getLastTime());

					} catch (Exception e) {
						TFACLogger.inventorylogger.debug("Exception in getting dates from special file: " + fName );
					}
    			}
    			
    			
        		TFACLogger.inventorylogger.debug("Storing Entity: " + entity.getFileName());

        	}
        	long t8 = System.currentTimeMillis();
        	// Reached for every listed file that was not interrupted, whether or not sampling ran,
        	// so refreshed sizes and new files are saved.
        	entity.store();
        	long t9 = System.currentTimeMillis();
        	TFACLogger.inventorylogger.debug("Time taken to store file entity in milliseconds : " + (t9-t8) + " for : " + file.getAbsolutePath());
        	
        	long t10 = System.currentTimeMillis();
        	TFACLogger.inventorylogger.debug("Time taken to process entity in milliseconds : " + (t10-t4) + " for : " + file.getAbsolutePath());
        	         
        }
        long t11 = System.currentTimeMillis();
        TFACLogger.inventorylogger.debug("Time taken to process directory in seconds : " + (t11 - t1)/1000 + " for : " + parentdir);
        
	}
	

	/**
	 * Sequential inventory of one directory tree. It walks files accepted by filter, using
	 * dirFilter to prune looping directories, creates or refreshes each FileEntity and samples its
	 * timestamps. It stores the entity when it maps to a base directory and indexes new trace
	 * files. When noexclusions is set, new files that fail the ASCII test are kept. Special files
	 * are excluded by the filter from createFilter and are handled afterwards by
	 * processSpecialFiles.
	 */
	private void processDirectory(String parentdir, IOFileFilter filter, Boolean noexclusions) throws ThreadInterruptedException {
		
        Map<String, String> dirInvMetrics = new HashMap<String, String>();
        // Reuses the directory's metrics map if run already created one, so entries written here
        // sit beside Duration and the file count in the final report.
        if(invMetrics.containsKey(parentdir)){
        	dirInvMetrics = (HashMap) invMetrics.get(parentdir);
        }else{
        	dirInvMetrics = new HashMap<String, String>();
			invMetrics.put(parentdir, dirInvMetrics);
        }
        
		long t1 = System.currentTimeMillis();
        final boolean sampleFiles = true;
		Vector fileTypes = MatchFileTypes.getInstance().getFileTypes();
        Map fileTypesMap = new HashMap();
        for (Iterator i = fileTypes.iterator(); i.hasNext();) {
        	FileType ft = (FileType) i.next();
        	fileTypesMap.put(ft.getName(), ft);
        }
        
        // FILE INVENTORY
        if(!keeprunning){
			TFACLogger.inventorylogger.info("keeprunning is false, return from processDirectory");
			return;
		}
        FileEntity entity = null;
        Iterator<File> iter = null;
		try {
			long t1b = System.currentTimeMillis();
         
			// With tfamlRun set, the null extension array makes iterateFiles return every file
			// recursively. This bypasses the age, ignore-list and pattern filter and the
			// loop-guarding directory filter.
			if(Properties.tfamlRun)
				iter = FileUtils.iterateFiles(new File(parentdir), null, true);
			else
				iter = FileUtils.iterateFiles(new File(parentdir), filter, dirFilter);
			
			long t2b = System.currentTimeMillis();
			TFACLogger.inventorylogger.debug("Time taken to get list of files in milliseconds : " + (t2b-t1b) + " for : " + parentdir);
			
            dirInvMetrics.put("Time taken to create filelist", Utilities
					.elapsedTimeMs(t1b)
					+ "ms");
		
			long totalFiles =0;
			double combinedTotalSize = 0;
		
			while(iter.hasNext()) 
			{
			File file = iter.next();
			
			totalFiles++;
			// File sizes are summed in megabytes, bytes divided by one million, for the average
			// reported below. A file of 2,500,000 bytes adds 2.5. Skipped files still count here.
			combinedTotalSize = combinedTotalSize + file.length()/1000000.0;
					
        	boolean newFile = false;
        	
        	if(!keeprunning){
    			TFACLogger.inventorylogger.info("keeprunning is false, return from processDirectory");
    			return;
    		}
        	        	
        	//Ignoring TFA stack files
        	if(file.getName().matches("core_.*_stack")) {
        		// String.matches must match the whole name, so core_<anything>_stack is skipped
        		// but a name with a further suffix after _stack is not.
        		TFACLogger.inventorylogger.debug("Ignoring TFA Stack File : " + file.getAbsolutePath());
        		continue;
        	}
        	
        	
        	TFACLogger.inventorylogger.debug("Looking up file in BDb : " + file.getAbsolutePath());
        	long t3b = System.currentTimeMillis();
        	// The lookup key is the absolute path. A hit means the file is refreshed below; a miss
        	// sends it through the new-file checks.
        	entity = new FileEntityDA().pIdx.get(file.getAbsolutePath());
        	long t4b = System.currentTimeMillis();
        	TFACLogger.inventorylogger.debug("Time taken to look up file in bdb in milliseconds : " + (t4b-t3b) + " for : " + file.getAbsolutePath());
        	
        	
        	ScanFileEntityDA srDA =new ScanFileEntityDA();
        	if (entity!=null){
        		// A stored entity whose recorded size is zero is skipped entirely, without calling
        		// updateFromFile.
        		if(entity.getFileSize()==0){
        			continue;
        		}
        		
        		// The first time a realtime-tailed file is seen, a ScanFileEntity keyed by its
        		// file name is created and isNewAlertLog is set, so tailing can be started after
        		// the run.
        		if(entity.isRealTimeTail()){
					ScanFileEntity Sr =  srDA.pIdx.get(entity.getFileName());
					  if(Sr==null){
						  Sr = new ScanFileEntity(entity.getFileName());
						  Sr.store(srDA);
						  this.isNewAlertLog=true;
					 }
				}
        		
        		if(entity.getType()!=null){
        			FileType ft = (FileType) fileTypesMap.get(entity.getType());
        			
        			if(ft!=null){
	        			// Tailing settings are copied from the current type definition on every
	        			// pass, so changes to the file type configuration reach entities that are
	        			// already stored.
	        			entity.setUseDfOnly(ft.isUseDfOnly());
	        			entity.setKeepHeaderLines(ft.getKeepHeaderLines());
	        			TFACLogger.inventorylogger.debug("Set New Attributes : " + entity.getFileName() + " use_df_only: " + entity.isUseDfOnly() + " keep_header_lines: " + entity.getKeepHeaderLines());
	        			
	        			// A stored date pattern that the type no longer lists is cleared. A type
	        			// with an empty pattern list leaves the stored pattern alone.
	        			if(entity.getDatePattern()!=null && ft.getDatePatterns().size()>0 && !ft.getDatePatterns().contains(entity.getDatePattern())){
	        				TFACLogger.inventorylogger.debug("Old datepattern : " + entity.getFileName() + entity.getDatePattern());
	        				entity.setDatePattern(null);
	        				TFACLogger.inventorylogger.debug("Set New datepattern : " + entity.getFileName() + entity.getDatePattern());
	        			}
        			}
        		}else{
        			// Entities with no type get the literal component NULL.
        			entity.setComponent("NULL");
        		}
        		        		
            	TFACLogger.inventorylogger.debug("Updating file in TFA: " + file.getAbsolutePath());
            	entity.updateFromFile(file);
            }
			
        	boolean asciiExempt = false;
        	if (entity == null)
        	{
        		
        		//file not found, add it
            	if ( file.exists() && file.length()!=0 ){
    				// Compressed trace files and .evtx files skip the ASCII content check. Being
    				// exempt, they also skip line counting and sampling later.
    				if(file.getName().endsWith(".trc.gz") || file.getName().endsWith(".evtx")) {
    					//If it's a gzipped file, we don't want to test the content.
    					asciiExempt = true;
    				} else if ((Global.kvBool.get("scandiskmon") && file.getName().contains("diskmon.trc")) ||
    						!(file.getName().endsWith(".trc") || 
    						file.getName().endsWith(".log") || 
    						file.getName().endsWith(".trm") || 
    						file.getName().endsWith(".trw"))) {
    					// diskmon.trc (when scandiskmon is set) and files without a known good extension get the ASCII test
	    				try {
							// A failed check drops the file unless the directory's policy is
							// noexclusions. In that case the file is kept but marked exempt, so no
							// line count or sampling is tried. An IOException during the check
							// also drops the file.
							if(!FileHelper.isAsciiText(file.getAbsolutePath())){
								if(noexclusions.booleanValue()){
									TFACLogger.inventorylogger.info("This file failed ASCII test : " + file.getAbsolutePath() + " but will be inventoried because the collection policy of its parent directory is set to noexclusions");
									asciiExempt=true;
								}else{
									continue;
								}
							} 
						} catch (IOException e) {
							e.printStackTrace();
							continue;
						}
    				}
    				
            		TFACLogger.inventorylogger.debug("Adding new file to TFA: " + file.getAbsolutePath());
                    entity = new FileEntity(file);
                    newFile = true;
            		
                }else{
    				continue;
                }
        	}
        	/**
        	 * InventoryThread Interrupt Poll
        	 */
        	if (Thread.currentThread().isInterrupted()) {
    			//Thread was interrupted, so stop processing
        		TFACLogger.inventorylogger.info("InventoryThread interrupted while iterating files.");
    			return;
    		}
            
            
        	long t3 = System.currentTimeMillis();
        	if(entity.getType()==null)
        		entity.setFileType();
        	long t4 = System.currentTimeMillis();
        	TFACLogger.inventorylogger.debug("Time taken to set file type in milliseconds : " + (t4-t3) + " for : " + file.getAbsolutePath(), 4);
        	TFACLogger.inventorylogger.debug("Done Setting file type for entry : " + file.getAbsolutePath());
        	
        	// Stays true unless the line count comes back as -1, which marks the file unfit for
        	// sampling.
        	boolean goodForSampling = true;
        	
        	//If the file type is NULL, don't both looking at it.
        	if(entity.getType()!=null && sampleFiles) {
        		if(Properties.samplingEnabled) {
	        		boolean sample = false;
	        		FileType ft = (FileType) fileTypesMap.get(entity.getType());
	        		if(ft!=null){
	        			if(ft.getInventoryAction()!=null && ft.getInventoryAction().equalsIgnoreCase("SAMPLE")) {
	        				sample = true;
	        			}
	        		}
	        		
	        		
	    			// ++ Check Number of lines 
	                try{
	                	if(asciiExempt){
	                		//leave goodForSampling as true
	                	}
	                	else 
	                	{
		        			// A stored count of zero is treated as not yet counted and recomputed,
		        			// while a positive cached count is reused. Exempt files never reach
		        			// this count.
		        			int line_count =entity.getNumberOfLines();
		        			if(line_count == 0)
		        			{
		        				line_count = FileList.countLines(file.getPath());
		        				entity.setNumberOfLines(line_count);
		        			}
		        			if(line_count==-1) {
		        				goodForSampling = false;
		        				TFACLogger.inventorylogger.info("File " + entity.getFileName() + " is not fit for sampling");
		        			}
	                	}
	    			
	                } catch (IOException e) {
	    				TFACLogger.inventorylogger.info("Cannot count lines for file " + file.getPath());
	    				e.printStackTrace();
	    			} 
	                //-- Check Number of lines
	        		
	        		
	        		
	        		if(sample && goodForSampling && !asciiExempt ) {
	        			TFACLogger.inventorylogger.debug("Sampling file : " + entity.getFileName());
	        			// Gets a big chunk of lines from the file (or the whole file) and looks for timestamps in the chunk.
	        			long t5 = System.currentTimeMillis();
	        			// The brute-force retry below is skipped when use_df_only is set; that
	        			// case is only logged. The same rule applies to the last timestamp.
	        			entity.lookForFirstTimestamp(false);
	        			long t6 = System.currentTimeMillis();
	        			TFACLogger.inventorylogger.debug("Done looking for first timestamp : " + entity.getFirstTime());
		        			
		    			// Uses brute force to find the timestamps if previous step fails
		    			if(entity.getFirstTime()==null && entity.getDatePattern()!=null && !entity.isUseDfOnly()){
		    				TFACLogger.inventorylogger.info("Could not find first time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern() );
		    				entity.lookForFirstTimestamp(true);
		    			}
		    			if(entity.getFirstTime() == null && entity.isUseDfOnly() && entity.getDatePattern() != null) {
		    				TFACLogger.inventorylogger.info("Could not find first time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern()+"in file_type_patterns");
		    				TFACLogger.inventorylogger.info("use_df_only is set to true and hence will not set first time stamp");
		    			}
		    			
		    			// The last timestamp is searched only after a first one was found, using
		    			// the same quick-then-brute-force order.
		    			if(entity.getFirstTime()!=null){
		
		    				TFACLogger.inventorylogger.debug("Started looking for lastTimestamp : " + System.currentTimeMillis()/1000);
		    				long t7 = System.currentTimeMillis();
		
		    				entity.setLastTimestamp(false);
		    				
		        			long t8 = System.currentTimeMillis();
		    				TFACLogger.inventorylogger.debug("Done looking for lastTimestamp : " + entity.getLastTime() + " " + System.currentTimeMillis()/1000);
		    				
		    				// Uses brute force to find the timestamps if previous step fails
		    				if(entity.getLastTime()==null && entity.getDatePattern()!=null && !entity.isUseDfOnly()){
		        				TFACLogger.inventorylogger.info("Could not find last time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern());
		        				entity.setLastTimestamp(true);
		        			}
		    				TFACLogger.inventorylogger.debug("Time taken to get firstTimestamp in milliseconds : " + (t6-t5) + " Time taken to get lastTimestamp in milliseconds : " + (t8-t7) + " for file : " + entity.getFileName(), 4);
		    			}else{
		    				TFACLogger.inventorylogger.info("Could not find first time stamp for " + entity.getFileName() + " after bruteforce");
		    			}
		    			if(entity.getLastTime() == null && entity.isUseDfOnly() && entity.getDatePattern() != null) {
		    				TFACLogger.inventorylogger.info("Could not find last time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern()+"in file_type_patterns");
		    				TFACLogger.inventorylogger.info("use_df_only is set to true and hence will not set last time stamp");
		    			}
	        		}
        		}
        		             		
        		TFACLogger.inventorylogger.debug("Storing Entity: " + entity.getFileName());   
        		
        	}
        	
        	
        	long t7 = System.currentTimeMillis();
        	// A file that resolves to no configured base directory is neither stored, indexed nor
        	// registered for tailing; it is only logged.
        	if(entity.getBaseDirectory() != null)
        	{
        		entity.store();
        		 
        		//add document to metadata lucene index
        		if(newFile && Global.indexInventory)
        		{
        			TFACLogger.inventorylogger.debug("Short file : " + entity.getShortName());
        			// Names containing _ora_ are left out of the metadata index, but the file has
        			// already been stored.
        			if(entity.getShortName().contains("_ora_"))
        			{
        				//filter out shadow processes
        			    TFACLogger.inventorylogger.debug("not indexing shadow file : " + entity.getFileName());
        			}else{
        				// Each character class accepts a slash, backslash or pipe, so only paths
        				// with a trace directory component, such as .../trace/x.trc, are indexed.
        				if(Pattern.matches(".*[/|\\\\]trace[/|\\\\].*$", entity.getFileName()))
        				{
        					//index the files only in trace directory
        					TFACLogger.inventorylogger.debug("Indexing new file " + file.getAbsolutePath());
        					// Builds a flat JSON record with data_type file, source_file,
        					// source_path and file_type, escaping both names. A missing type is
        					// written as the string NULL. run's startup check counts records with
        					// this same data_type.
        					String docJson = "{\"data_type\": \"file\"," + "\"source_file\": \"" + JSONUtil.escape(entity.getShortName()) + "\"," + "\"source_path\": \"" + JSONUtil.escape(entity.getFileName());
        					if(entity.getType()!=null)
                            {
        						docJson += "\"," + "\"file_type\": \"" +entity.getType() + "\"}";
        					}else{
        						docJson += "\"," + "\"file_type\": \"NULL\"}";
        					}
        					try
        					{
        						// Every new record is committed immediately, one commit per file.
        						// On a corrupt index the shared indexer is set to null and
        						// Global.fixIndexCorruption is raised.
        						IndexGlobals.metadataIndexer.indexRecord(docJson);
        						IndexGlobals.metadataIndexer.commit();
        					} catch (CorruptIndexException e) {
        						Global.fixIndexCorruption = true;
        						IndexGlobals.metadataIndexer = null;
        						TFACLogger.inventorylogger.error("CorruptIndexException: Failed to add document to the index");
        						e.printStackTrace();
        					}
        				}
        				else
        				{
        					TFACLogger.inventorylogger.debug("not indexing file outside trace directory");	
        				}
        			}
        		}
        		// New files are registered for tailing only after they are stored. Existing
        		// entities were checked earlier, before their update.
        		if(entity.isRealTimeTail()){
					ScanFileEntity Sr =  srDA.pIdx.get(entity.getFileName());
					  if(Sr==null){
						  Sr = new ScanFileEntity(entity.getFileName());
						  Sr.store(srDA);
						  this.isNewAlertLog=true;
					 }
				}
        	}
        	else
    		{
    			TFACLogger.inventorylogger.info("Directory Mapping is null for file: " + entity.getFileName() + ". Not adding to TFA");
       		}

        	
        	
        	long t8 = System.currentTimeMillis();
        	TFACLogger.inventorylogger.debug("Time taken to store file entity in BDb in milliseconds : " + (t8-t7) + " for : " + entity.getFileName(), 4);
        	
			}
        
	        dirInvMetrics.put("Number of files checked", String.valueOf(totalFiles));
	        
	        // Guards the average against an empty walk: zero files reports 0.00MB instead of
	        // dividing by zero.
	        double avgSize = (totalFiles == 0) ? 0.0 : combinedTotalSize/totalFiles;
	        dirInvMetrics.put("Average size of files checked", String.format("%.2f", avgSize) + "MB");
	        
	        // Process special files after processing all other files.
	        processSpecialFiles(parentdir);
	        
	        long t12 = System.currentTimeMillis();
	        TFACLogger.inventorylogger.debug("Time taken to process directory in seconds : " + (t12 - t1)/1000 + " for : " + parentdir, 4);
		} catch (IllegalArgumentException e) {
			TFACLogger.inventorylogger.debug("Caught Exception " + e.getMessage() + " in processing directory : " + parentdir);
		} catch (DatabaseException e) {
			// Store errors propagate to the caller, while any other exception only prints its
			// stack trace.
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//********************** Data Members for processDirectoryFilesInParallel method ********************** 
	private LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();
	/**
	 * Read from Global once when the manager is built. It caps how many FileProcessorThread
	 * workers can be alive at once.
	 */
	int thread_pool_size = Global.getThreadPoolSizeForInventory();

	/**
	 * Counts workers started whose completion has not yet been taken from the queue. It returns to
	 * zero at the end of each processDirectoryFilesInParallel call.
	 */
	int numWorkers = 0;
	/**
	 * Only grows within a manager, so each worker gets a distinct name such as Thr 12.
	 */
	int count = 0;
	int numProcessedDirs =0;
	
	/**
	 * Processes one path from the parallel file list. The outer queue is its completion signal:
	 * every return path, and any RuntimeException before it is rethrown, adds the thread name.
	 * processDirectoryFilesInParallel blocks until it has taken one entry for each started worker,
	 * so a missing entry would stall it.
	 */
	private class FileProcessorThread extends Thread{
		
		private String filePath;
		private Map<String, FileType> fileTypesMap;
		/**
		 * True for directories with the noexclusions policy. New files then skip the ignore-file
		 * and ignore-extension lists and are kept even when they fail the ASCII test.
		 */
		private boolean ignoreChecksAdd;
		
		private FileProcessorThread(String name, String filePath, Map<String, FileType> fileTypesMap, final boolean ignoreChecksAdd) {
			super(name);
			this.filePath = filePath;
			this.fileTypesMap = fileTypesMap;
			this.ignoreChecksAdd=ignoreChecksAdd;
		}
		
		@Override
		public void run(){
			try {
			final boolean sampleFiles = true;
						
			boolean newFile = false;
			
			File file = new File(filePath);
			
			TFACLogger.inventorylogger.debug("Processing file : " + file.getAbsolutePath());
        	TFACLogger.inventorylogger.debug("Looking up file in BDb : " + file.getAbsolutePath());
        	// The lookup runs in its own transaction that is committed at once, so no locks are
        	// held while the file is processed.
        	Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
        	FileEntity entity = new FileEntityDA().pIdx.get(txn, file.getAbsolutePath(),null);
        	txn.commit();

        	ScanFileEntityDA srDA =new ScanFileEntityDA();
        	if (entity!=null){
        		// Zero-size entities are skipped without an update, as in processDirectory. The
        		// queue entry is still posted so the dispatcher can move on.
        		if(entity.getFileSize()==0){
        			// Found file size as zero - Ignoring
        			// Return will not allow to add the file name to queue, Hence blocking the queue
        			queue.add(getName());
        			return;
        		}
        		
        		if(entity.isRealTimeTail()){
					ScanFileEntity Sr =  srDA.pIdx.get(entity.getFileName());
					  if(Sr==null){
						  Sr = new ScanFileEntity(entity.getFileName());
						  Sr.store(srDA);
						  isNewAlertLog=true;
					 }
				}
        		
        		if(entity.getType()!=null){
        			FileType ft = fileTypesMap.get(entity.getType());
        			
        			if(ft!=null){
	        			entity.setUseDfOnly(ft.isUseDfOnly());
	        			entity.setKeepHeaderLines(ft.getKeepHeaderLines());
	        			TFACLogger.inventorylogger.debug("Set New Attributes : " + entity.getFileName() + " use_df_only: " + entity.isUseDfOnly() + " keep_header_lines: " + entity.getKeepHeaderLines());
	        			
	        			if(entity.getDatePattern()!=null && ft.getDatePatterns().size()>0 && !ft.getDatePatterns().contains(entity.getDatePattern())){
	        				TFACLogger.inventorylogger.debug("Old datepattern : " + entity.getFileName() + entity.getDatePattern());
	        				entity.setDatePattern(null);
	        				TFACLogger.inventorylogger.debug("Set New datepattern : " + entity.getFileName() + entity.getDatePattern(), 3);
	        			}
        			}
        		}else{
        			entity.setComponent("NULL");
        		}
        	}
        	
        	// Return will not allow to add the file name to queue, Hence blocking the queue
        	if(!FileList.isFileWorthProcessing(file, entity)) {
        		// isFileWorthProcessing receives the possibly null entity, so it can reject both
        		// new and known files before any further work is done.
        		queue.add(getName());
    			return;
    		}
    		    		
    		
    		/**
        	 * InventoryThread Interrupt Poll
        	 */
        	if (Thread.currentThread().isInterrupted()) {
    			//Thread was interrupted, so stop processing
        		TFACLogger.inventorylogger.info("InventoryThread interrupted while iterating files.");
        		queue.add(getName());
    			return;
    		}
    		
        	boolean asciiExempt = false;

        	// Checked against the absolute path. Special files get their time range from the name
        	// and are kept out of sampling below.
        	boolean isSpecial = isSpecialFile(file.getAbsolutePath());
        	
        	// A new file must exist, be non-empty, visible, not a directory and readable, and must
        	// not be a filelist or rat_timings file, which mirrors createFilter. If it fails, the
        	// thread only posts its completion.
        	if (entity == null)
        	{
        		//file not found, add it
            	if ( file.exists() && file.length()!=0 && !file.isHidden() && !file.isDirectory() && file.canRead() && !file.getName().endsWith("filelist") && !file.getName().contains("rat_timings")){
            		if(ignoreChecksAdd==false)
            		{
	        			if(IgnoreFilesList.getInstance().ignoreThisFile(file.getAbsolutePath())){
	        				TFACLogger.inventorylogger.debug("Ignore Files : " + file.getAbsolutePath());
	        				queue.add(getName());
	            			return;
	        			}
	        		
	        			// The extension list is not applied in cloud mode, though the ignore-file
	        			// list still is.
	        			if( !Properties.isCloud && IgnoreExtensions.getInstance().ignoreThisFile(file.getName())){
	        				TFACLogger.inventorylogger.debug("Ignore Extensions : " + file.getAbsolutePath());
	        				queue.add(getName());
	            			return;
	        			}
            		}    			
        			// Files with known text log extensions are accepted without reading their
        			// content. Everything else must pass the ASCII test or be exempt.
        			if (file.getName().endsWith(".trc") || 
        					file.getName().endsWith(".log") || 
        					file.getName().endsWith(".trm") || 
        					file.getName().endsWith(".trw") || 
        					file.getName().endsWith(".txt") ||
        					file.getName().endsWith(".properties"))
    				{
    					// Known good extensions are not tested for ASCII content
    				}
        			else        				
        			{
	            		try {
							if(!FileHelper.isAsciiText(file.getAbsolutePath())){
								TFACLogger.inventorylogger.debug("Failed ASCII : " + file.getAbsolutePath());
								// A file that fails the test is kept as exempt when checks are off
								// or it is .trc.gz or .evtx. Exempt files are stored but never
								// line-counted or sampled.
								if( ignoreChecksAdd || file.getName().endsWith(".trc.gz") || file.getName().endsWith(".evtx"))
								{
									asciiExempt=true;
								} else
								{
									queue.add(getName());
									return;
								}
							} 
		    			} catch (IOException e1) {
							e1.printStackTrace();
							queue.add(getName());
							return;
		    			}
	            	}
	            	TFACLogger.inventorylogger.debug("Adding new file to TFA: " + file.getAbsolutePath());
	            	entity = new FileEntity(file);
	            	newFile=true;
	            	
	            	if(isSpecial) {
	        			String fName = entity.getFileName();
	        			TFACLogger.inventorylogger.debug("Found special file : " + fName);

	        			//Trying to get dates from file name
	        			try {
	        				DateFormat formatter = null;
	        				// Names with a stamp of four digits followed by five two-digit groups,
	        				// joined by underscores, have the underscores turned into dots and are
	        				// parsed as yyyy.MM.dd.HH.mm.ss. Other names fall back to the
	        				// yy.MM.dd.HHmm stamp before .dat.
	        				Pattern regex = Pattern.compile("\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}");
							Matcher matcher = regex.matcher(fName);
							String tStamp = null;
							if (matcher.find( )) {
								TFACLogger.inventorylogger.debug("Found ExaWatcher file: " + fName);
								tStamp = matcher.group().replaceAll("_",".");
								formatter = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
							} else {
								TFACLogger.inventorylogger.debug("Found OSW file: " + fName);
								tStamp = fName.substring(fName.lastIndexOf("_") + 1, fName.lastIndexOf(".dat"));
								formatter = new SimpleDateFormat("yy.MM.dd.HHmm"); 
							}

							Date firstDate = null;
							try {
								firstDate = formatter.parse(tStamp);
							} catch (ParseException e) {
								e.printStackTrace();
							}

							entity.setFirstTimestamp(firstDate);

							// The last timestamp is set one hour after the first. If parsing
							// failed, firstDate is null, setTime throws, and the outer catch
							// leaves the last timestamp unset.
							Calendar cal = Calendar.getInstance();
							cal.setTime(firstDate);
							cal.add(Calendar.HOUR_OF_DAY, 1);
							Date lastDate = cal.getTime();

							entity.setLastTimestamp(lastDate);
							
							TFACLogger.inventorylogger.debug("First timestamp : " + entity.getFirstTime());
							TFACLogger.inventorylogger.debug("Last timestamp : " + entity.getLastTime());

						} catch (Exception e) {
							TFACLogger.inventorylogger.debug("Exception in getting dates from special file: " + fName );
						}
	        		}
            		
            	} else {
        			// Return when the file is not ready to process.
        			queue.add(getName());
            		return;
            	}
            }else{
            	//update it.
            	TFACLogger.inventorylogger.debug("Updating file in TFA: " + file.getAbsolutePath());
            	// Known files are refreshed from disk here, after the zero-size and worthiness
            	// checks above.
            	entity.updateFromFile(file);
            }
			
        	
        	if(entity.getType()==null)
        		entity.setFileType();
        	
        	TFACLogger.inventorylogger.debug("Done Setting file type for entry : " + file.getAbsolutePath());
        	
        	boolean goodForSampling = true;
        	
        	//If the file type is NULL, don't both looking at it.
        	if(entity.getType()!=null && sampleFiles && !isSpecial && Properties.samplingEnabled) {
        		// Sampling is decided from the type's inventory action. A type missing from the
        		// map leaves sample false, so only the line count runs.
        		boolean sample = false;
        		FileType ft = fileTypesMap.get(entity.getType());
        		
        		if(ft!=null){ 
        			if(ft.getInventoryAction()!=null && ft.getInventoryAction().equalsIgnoreCase("SAMPLE")) {
        				sample = true;
        			}
        		}
        		
// ++ Check Number of lines 
                try{
                	if(asciiExempt){
                		//leave goodForSampling as true
                	}
                	else 
                	{
	        			int line_count =entity.getNumberOfLines();
	        			if(line_count == 0)
	        			{
	        				line_count = FileList.countLines(file.getPath());
	        				entity.setNumberOfLines(line_count);
	        			}
	        			if(line_count==-1) {
	        				goodForSampling = false;
	        				TFACLogger.inventorylogger.info("File " + entity.getFileName() + " is not fit for sampling");
	        			}
                	}
    			
                } catch (IOException e) {
    				TFACLogger.inventorylogger.info("Cannot count lines for file " + file.getPath());
    				e.printStackTrace();
    			} 
                //-- Check Number of lines               
        		
        		        		
        		try{
	        		// Sampling errors are caught here, so a bad file is still stored and still
	        		// posts its completion.
	        		if(sample && goodForSampling && !asciiExempt) {
	        			TFACLogger.inventorylogger.debug("Sampling file : " + entity.getFileName());
	        			// Gets a big chunk of lines from the file (or the whole file) and looks for timestamps in the chunk.
	        			long t6 = System.currentTimeMillis()/1000;
	        			// Timings in this thread are measured in whole seconds, unlike the
	        			// milliseconds logged by processDirectory.
	        			entity.lookForFirstTimestamp(false);
	        			long t7 = System.currentTimeMillis()/1000;
	        			TFACLogger.inventorylogger.debug("Done looking for first timestamp : " + entity.getFirstTime());
		        			
		    			// Uses brute force to find the timestamps if previous step fails
		    			if(entity.getFirstTime()==null && entity.getDatePattern()!=null && !entity.isUseDfOnly()){
		    				TFACLogger.inventorylogger.info("Could not find first time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern() );
		    				entity.lookForFirstTimestamp(true);
		    			}
		    			if(entity.getFirstTime() == null && entity.isUseDfOnly() && entity.getDatePattern() != null) {
		    				TFACLogger.inventorylogger.info("Could not find first time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern()+"in file_type_patterns");
		    				TFACLogger.inventorylogger.info("use_df_only is set to true and hence will not set first time stamp");
		    			}
		    			
		    			if(entity.getFirstTime()!=null){
		
		    				TFACLogger.inventorylogger.debug("Started looking for lastTimestamp : " + System.currentTimeMillis()/1000);
		    				long st2 = System.currentTimeMillis()/1000;
		
		    				entity.setLastTimestamp(false);
		    				
		    				long et2 = System.currentTimeMillis()/1000;
		    				TFACLogger.inventorylogger.debug("Done looking for lastTimestamp : " + entity.getLastTime() + " " + System.currentTimeMillis()/1000);
		    				
		    				// Uses brute force to find the timestamps if previous step fails
		    				if(entity.getLastTime()==null && entity.getDatePattern()!=null && !entity.isUseDfOnly()){
		        				TFACLogger.inventorylogger.error("Could not find last time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern());
		        				entity.setLastTimestamp(true);
		        			}
		    				TFACLogger.inventorylogger.debug("Time taken to get firstTimestamp : " + (t7-t6) + " Time taken to get lastTimestamp : " + (et2-st2));
		    			}else{
		    				TFACLogger.inventorylogger.info("Could not find first time stamp for " + entity.getFileName() + " after bruteforce");
		    			}	    			
		    			if(entity.getLastTime() == null && entity.isUseDfOnly() && entity.getDatePattern() != null) {
		    				TFACLogger.inventorylogger.info("Could not find last time stamp for " + entity.getFileName() + " with date pattern : " + entity.getDatePattern()+"in file_type_patterns");
		    				TFACLogger.inventorylogger.info("use_df_only is set to true and hence will not set last time stamp");
		    			}
	        		}
        		}
        		catch (Exception e) 
        		{
    				TFACLogger.inventorylogger.info("Cannot sample file " + file.getPath());
    				e.printStackTrace();
    			}
        	}
        	
        	TFACLogger.inventorylogger.debug("Storing Entity: " + entity.getFileName());
        	
        	if(entity.getBaseDirectory() != null)
        	{
    				entity.store();	
            		 
	        		//add document to metadata lucene index
	        	if(newFile && Global.indexInventory)
	        	{
	        			TFACLogger.inventorylogger.debug("Short file : " + entity.getShortName());
	        			if(entity.getShortName().contains("_ora_"))
	        			{
	        				//filter out shadow processes
	        			    TFACLogger.inventorylogger.debug("not indexing shadow file : " + entity.getFileName());
	        			}else{
	        				if(Pattern.matches(".*[/|\\\\]trace[/|\\\\].*$", entity.getFileName()))
	        				{
	        					//index the files only in trace directory
	        					TFACLogger.inventorylogger.debug("Indexing new file " + file.getAbsolutePath());
	        					String docJson = "{\"data_type\": \"file\"," + "\"source_file\": \"" + JSONUtil.escape(entity.getShortName()) + "\"," + "\"source_path\": \"" + JSONUtil.escape(entity.getFileName());
	        					if(entity.getType()!=null)
	                            {
	        						docJson += "\"," + "\"file_type\": \"" +entity.getType() + "\"}";
	        					}else{
	        						docJson += "\"," + "\"file_type\": \"NULL\"}";
	        					}
	        					try
	        					{
	        						// Several workers can reach this point at once and share the
	        						// one metadata indexer, each committing after its own record.
	        						IndexGlobals.metadataIndexer.indexRecord(docJson);
	        						IndexGlobals.metadataIndexer.commit();
	        					} catch (CorruptIndexException e) {
	        						Global.fixIndexCorruption = true;
	        						IndexGlobals.metadataIndexer = null;
	        						TFACLogger.inventorylogger.error("CorruptIndexException: Failed to add document to the index");
	        						e.printStackTrace();
	        					}
	        				}
	        				else
	        				{
	        					TFACLogger.inventorylogger.debug("not indexing file outside trace directory");	
	        				}
	        			}
	        	}
	        	if(entity.isRealTimeTail()){
						ScanFileEntity Sr =  srDA.pIdx.get(entity.getFileName());
						  if(Sr==null){
							  Sr = new ScanFileEntity(entity.getFileName());
							  Sr.store(srDA);
							  isNewAlertLog=true;
						 }
				}
    		}
    		else
    		{
    			TFACLogger.inventorylogger.error("Directory Mapping is null for file: " + entity.getFileName() + ". Not adding to TFA");
    		}
        	// The normal completion signal that frees one slot in the dispatcher.
        	queue.add(getName());
			} catch (RuntimeException e) {
				// Posts completion even on failure, so the dispatcher's count stays balanced, and
				// then lets the exception end the thread.
				queue.add(getName());
				throw e;
			}
		}
	}
	
	/**
	 * Parallel inventory for large directories. FileList.createFileList writes candidate paths for
	 * the minutes window to a file, and each line is matched against the directory's inventory
	 * patterns. Matching paths go to FileProcessorThread workers, at most thread_pool_size at a
	 * time. The method returns only after every started worker has reported.
	 */
	private void processDirectoryFilesInParallel(TFADirectory dir, long minutes) throws FileNotFoundException, IOException, InterruptedException {
		
        Map<String, String> dirInvMetrics = new HashMap<String, String>();
        if(invMetrics.containsKey(dir.getDirectoryPath())){
        	dirInvMetrics = (HashMap) invMetrics.get(dir.getDirectoryPath());
        }else{
        	dirInvMetrics = new HashMap<String, String>();
			invMetrics.put(dir.getDirectoryPath(), dirInvMetrics);
        }
        
		Vector fileTypes = MatchFileTypes.getInstance().getFileTypes();
        Map fileTypesMap = new HashMap();
        for (Iterator i = fileTypes.iterator(); i.hasNext();) {
        	FileType ft = (FileType) i.next();
        	fileTypesMap.put(ft.getName(), ft);
        }
        
        //FILE INVENTORY
        String parentdir = dir.getDirectoryPath();
        
        
        if(Global.offlineMode){
        	TFACLogger.inventorylogger.error("Creating filelist for " + parentdir);
		}
		
        long start = System.currentTimeMillis();
		// Builds the file of candidate paths for parentdir from the minutes window. It is read
		// line by line below and deleted in the finally block.
		File fileList = FileList.createFileList(parentdir, minutes);
        long end = System.currentTimeMillis();
        TFACLogger.inventorylogger.debug("Length of the FileList : "+ fileList.length());
        if(Global.offlineMode){
        	TFACLogger.inventorylogger.error("Time taken in seconds to create filelist for : "+ parentdir + " is : " + (end - start)/1000);
		}
                    
        
        dirInvMetrics.put("Time taken to create filelist", Utilities
				.elapsedTimeMs(start)
				+ "ms");
        

        // Dir component is set to noexclusions - that means no exclusions will be considered
        boolean noExclusions = false; 
        // The noexclusions flag is passed to every worker as ignoreChecksAdd.
        if(dir.collectionPolicy!=null&&dir.collectionPolicy.equals("noexclusions")){
    		TFACLogger.inventorylogger.info("Not performing ignoreFiles and ignoreExtensions checks on this directory : " + parentdir  + " because its collection policy is set to : " + dir.collectionPolicy );
    		noExclusions = true;
        }
        
        long filesProcessed = 0;
        double totalSum = 0;
  	  
		try (BufferedReader reader = new BufferedReader(new FileReader(fileList))){
			String filePath;
			while ((filePath = reader.readLine()) != null) {
				if(!keeprunning){
	    			TFACLogger.inventorylogger.info("keeprunning is false, return from processDirectoryFilesInParallel");
	    			break;
	    		}
				
				boolean found = false;
				
				// The patterns are recompiled for every line. Each is case-insensitive and must
				// match the whole trimmed path, and when the directory has no patterns every
				// listed path is taken.
				List dirInvPatterns = dir.getInvPatterns();
				if(dirInvPatterns != null)
					TFACLogger.inventorylogger.debug("Size of dirInvPatterns : " + dirInvPatterns.size());
				else
					TFACLogger.inventorylogger.debug("dirInvPatterns is null");
				
				if(dirInvPatterns != null && dirInvPatterns.size()>0){
					Pattern[] patterns = new Pattern[dirInvPatterns.size()];
					int i=0;
					int parms = Pattern.CASE_INSENSITIVE;
					for (Iterator iterator = dirInvPatterns.iterator(); iterator.hasNext();) {
						String p= (String) iterator.next();
						Pattern phtml = Pattern.compile(p, parms);
						patterns[i++] = phtml;
					}
					
					String trimmedPath = filePath.trim();
					
					for (Pattern pattern : patterns) {
						Matcher matcher = pattern.matcher(trimmedPath);
						if(matcher.matches()){
							found = true;
							break;
						}
					}
					
				if(found== false){
					continue;
					}
				}			
				
				
				// With a pool of 4, paths 1 to 3 start workers and raise numWorkers to 3. Path 4
				// raises it to 4, starts a worker, waits for one completion and drops back to 3.
				// Each later path then starts at 4 and waits again, so at most 4 workers are
				// alive.
				numWorkers++;
				count++;
				
				// Create new threads till it reaches more than thread pool size
				if(numWorkers<=thread_pool_size) {
					//******************** Logic to calculate the metrics ********************
					File file = new File(filePath);
					// The size and count metrics cover only paths that passed the pattern check
					// and got a worker.
					totalSum += file.length()/1000000.0;
					filesProcessed++;
					//***************************************************************
					
					TFACLogger.inventorylogger.debug("Started new FileProcessorThread : " + filePath);
					
					new FileProcessorThread("Thr " + count, filePath, fileTypesMap,noExclusions).start();
				}
				
				// Once limit reaches, wait for queue to get some space
				if(numWorkers == thread_pool_size) {
					
					String status = null;
					
					TFACLogger.inventorylogger.debug("Limit reached for files, waiting for threads to be free... ");
					//Wait for files
					do{
						// Polls with a one-second timeout until any worker posts its name. Which
						// worker finished does not matter, only that one slot is free.
						status = queue.poll(1, TimeUnit.SECONDS);
						TFACLogger.inventorylogger.debug("Output from queueForFiles : " + status);
					}while(status == null);								
										
					numWorkers--;
					
				}
			}
			
			dirInvMetrics.put("Number of files checked", String.valueOf(filesProcessed));

			
			double avgSize = (filesProcessed == 0) ? 0.0 : totalSum/filesProcessed;
	        dirInvMetrics.put("Average size of files checked", String.format("%.2f", avgSize) + "MB");
			
			
			TFACLogger.inventorylogger.debug("numWorkers : " + numWorkers + " count : " + count);
			// Once all iterations are done, wait for all threads to 
			// complete their execution. So that always numWorkers becomes ZERO
			while(numWorkers > 0){
				String status = null;
				do{
					status = queue.poll(1, TimeUnit.SECONDS);
					TFACLogger.inventorylogger.debug("Output from queueForFiles : " + status);
				}while(status == null);
				
				numWorkers--;
			}
		} 
		catch (FileNotFoundException fnfEx) {
			TFACLogger.inventorylogger.error("FileNotFoundException in processDirectoryFilesInParallel due to: " + fnfEx);
			throw fnfEx;
		}
		catch (IOException ioEx) {
			ioEx.printStackTrace();
			throw ioEx;
		}	
		catch (InterruptedException iEx) {
			iEx.printStackTrace();
			throw iEx;
		}
		finally{
			// The temporary list is deleted whether reading succeeds or throws.
			if(null != fileList){
				fileList.delete();
			}
		}
	}

	/**
	 * Sends host:runinventory:args as a remote request; the local run carries on afterwards.
	 */
	private void runRemote(String args) {
		Host host = new Host();
		RemoteUtil.sendRequest(host.getHostname() + ":" + "runinventory:" + args);
	}

    /**
     * method which holds the logic for main thread
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
	public void run(){
		// Start time in seconds, used for the total duration logged at the end.
		long timing_start = System.currentTimeMillis()/1000;
		invMetrics.put("Inventory start time", (new Date()).toString());
		List<ComponentEntity> components = new ArrayList<ComponentEntity>();
		Host host = new Host();
		boolean previousExists = false;
		String srNumber = Properties.getSrOrBugNum();
		
		try {
			String metaDataIndexDir = Properties.outputDir + File.separator + "index_metadata";
			
			// Creates the shared metadata indexer once per process when inventory indexing is on.
			// Later runs reuse it unless corruption handling has set it to null.
			if(IndexGlobals.metadataIndexer == null && Global.indexInventory)
			{
				TFAIndexer.setMDInstance(Properties.getTFAHome(), metaDataIndexDir);
			}
			
			//if metadata index does not exist and inventory indexing is allowed, do initial inventory dump to lucene
			//search for all the files in the inventory to check for inventory dump to lucene already happened or not
			//if result set is zero, no files are in inventory dump yet. Add all the files in to lucene index.
			if(Global.indexInventory && !Properties.nodeType.equalsIgnoreCase("CELL")){
	    		// Cell nodes skip this check because they dump the inventory after every run
	    		// further down.
	    		int hitsMD = 0;
	    		String jsonQuery = "{\"data_type\": \"file\"}";
	    		if(new File(metaDataIndexDir).exists()){
					try {
						// getOneHit serves as a presence test. Zero hits means no file records
						// were ever indexed, which triggers a full dump from the store in a
						// background thread.
						hitsMD = new TFAIndexSearcher(Properties.getTFAHome(), metaDataIndexDir).getOneHit(jsonQuery);
					} catch (IndexNotFoundException e) {
						TFACLogger.inventorylogger.info("Index Not Found Exception: mdIndex.");
					}
	    		}
	    		else
	    		{
	    			TFACLogger.inventorylogger.info("Metadata index not found");
	    		}
	    		TFACLogger.inventorylogger.debug("Found " + hitsMD + " inventory documents in Lucene Index");
	    		if(hitsMD == 0){
	    			TFACLogger.inventorylogger.info("Initial inventory dump to lucene started");
				   	DumpInventoryXMLThread completeInventoryDump = new DumpInventoryXMLThread();
				   	// offer fails if a dump is already queued, so a second dump does not start. In
				   	// offline mode the run waits for the dump to finish.
				   	if(dumpXmlQueue.offer(completeInventoryDump)){
				   		completeInventoryDump.start();
				   		if(Global.offlineMode){
							completeInventoryDump.join();
						}
				   	}
	          }
	    	}
		}catch(Exception e) {
			e.printStackTrace();
		}
		
		// Needs a non-null callingAction; its request arguments select what is inventoried.
		String args = callingAction.getActionRequestArgs();
		TFACLogger.inventorylogger.debug("Inventory run arguments - " + args);
		
		if (null != args) {
			TFACLogger.inventorylogger.debug("Arguments for Inventory manager thread : " + args );
			
			// Automatic runs stop here when the inventory flag is off. The exception is the run
			// that follows first discovery, when firstDiscovery is 0.
			if(!args.contains("manual")){
				if(!Global.kvBool.get("inventory") && Global.firstDiscovery!=0){
					TFACLogger.inventorylogger.info("Not Starting Inventory Thread as since this is not manual inventory run and inventory flag is turned OFF");
					return;
				}
			}
			
			if(Global.firstDiscovery==0){
			   TFACLogger.inventorylogger.info("Starting Inventory Thread following First Discovery");
			}
			
			if(args.contains("manual")){
				// Strips -manual so that only component or remote arguments remain. For example,
				// '-manual <components>...' becomes '<components>...' after the trim.
				args = args.replace("-manual", "");
				TFACLogger.inventorylogger.debug("Removed manual flag from arguments. Arguments now :" + args);
			}
			
			
			args = args.trim();
			
			// '-c:' or '-c' forwards the rest to runRemote, so '-c:abc' becomes 'abc'. replace
			// removes every occurrence of these tokens, not only the prefix, and processing
			// continues locally with the stripped args.
			if(args.startsWith("-c:") 
			   || args.equals("-c")
			  ) {
	    		args = args.replace("-c:", "");
	    		args = args.replace("-c", "");
	    		
	    		TFACLogger.inventorylogger.info("Arguments to remote run - " + args);
	    		runRemote(args);
	    	} 
			
			// Only an XML component list is parsed. Any other argument leaves components empty,
			// which later means all directory mappings.
			if (args.startsWith("<components>")) {
				components = StringUtil.parseXmlString(args);
			}
		}
		
		TFACLogger.inventorylogger.info("Components to inventory - " + components);
		
		InventoryRunDA invRunDA = null;
		InventoryRun invRun = null;
		boolean invRunClaimed = false;
		// The class lock makes the lookup, creation and availability check a single step among
		// managers in this process. Its result decides whether this request owns the run record.
		synchronized (TFAInventoryManager.class) {
			invRunDA = new InventoryRunDA();
			 invRun = invRunDA
					.pIdx.get(host
					.getHostname());
			if (invRun == null) {
				TFACLogger.inventorylogger.debug("Creating new inventory Run Object");
				invRun = new InventoryRun(host.getHostname());
				invRun.store();
				previousExists = false;
			}
			// true lets this request go ahead at once. false means another run holds the record,
			// and the branch below decides whether to drop this request, interrupt the other run,
			// or wait.
			invRunClaimed = invRun.isInvRunAvailable();
		}
		
		if(invRunClaimed){
			TFACLogger.inventorylogger.debug("Updated inventory Run Object to RUNNING");
		} else
		{
			previousExists = true;
			
			TFACLogger.inventorylogger.info("Inventory is already running with arguments : " + invRun.getInvComponents());
			boolean isPrevEmpty = false;
			boolean isCurEmpty = false;
			
			
			if (invRun.getArguments() == null || invRun.getArguments().trim().equals("")){
				isPrevEmpty = true;
			}
			
			if(args == null || args.trim().equals(""))
			{
				isCurEmpty = true;
			}
			
			// Two runs without arguments are duplicates: the newer request fails and the running
			// one continues.
			if(isPrevEmpty && isCurEmpty)
			{
				TFACLogger.inventorylogger.info("Duplicate Inventory run");
				callingAction.setActionFailed("Duplicate run");
				callingAction.store();
				return;
			} 
			
			else if (isPrevEmpty && !isCurEmpty)
			{
				// A targeted request pre-empts a full run. The record is marked INTERRUPTED, the
				// global manager is told to stop through keeprunning and its action is failed, and
				// its thread is joined before this run goes ahead.
				TFACLogger.inventorylogger.info("Interrupting Previous Inventory");
				invRun.setStatusFailed("INTERRUPTED");
				invRun.store();
				
				TFACLogger.inventorylogger.debug("Calling interrupt on Inventory Thread");
				if(Global.inventoryManagerThread!=null) {
					TFACLogger.inventorylogger.info("Interrupting Global Previous Inventory");
					
					TFACLogger.inventorylogger.debug("inventoryManagerThread Args: " + Global.inventoryManagerThread.callingAction.getActionRequestArgs());
					Global.inventoryManagerThread.keeprunning = false;
					Global.inventoryManagerThread.callingAction.setActionFailed("Interrupted");
					Global.inventoryManagerThread.callingAction.store();
					Global.inventoryManagerThread = null;
					invRun.setStatusFailed("INTERRUPTED");
					invRun.store();
					Global.inventoryAborted = true;
					try{
						if(Global.inventoryThread!= null)
						{
							// join waits for the old thread to see keeprunning and leave; any
							// exception while waiting is only logged.
							Global.inventoryThread.join();
						}
						
					}catch(Exception e){
						TFACLogger.inventorylogger.debug("Calling interrupt on Thread exception : ");
						e.printStackTrace();
					}
					Global.inventoryThread = null;
				}
				
				previousExists = false;
			} else 
			{
				// Any other combination waits for the active run, whether that is a full request
				// against a targeted run or two targeted runs.
				TFACLogger.inventorylogger.info("Waiting for previous inventory to complete. Prev inv args=" + invRun.getArguments() + " Cur Inv args=" + args);
				previousExists = true;
			}
		}
		
		if(previousExists){
			TFACLogger.inventorylogger.info("while loop, wait for prev inventory to complete");
			// Re-checks the invRun object every five seconds. Interrupts are logged and the wait
			// carries on.
			while(!invRun.isInvRunAvailable()){
				try{
					Thread.sleep(5000);
				} catch(InterruptedException ie) {
					TFACLogger.inventorylogger.debug("InterruptedException in sleep thread while waiting to check invrun status");
				}
			}
			
			TFACLogger.inventorylogger.info("Out of while loop, run inventory completed");
			
			/**
			 * Unless this is a directory specific run, take over the current arguments
			 * and fail the action when they are empty
			 */
			if(dirList == null
					&& !invRun.getArguments().equals("dirSpecific") 
					){
				
				// changeCheckRequired is always true here. After the wait, a request with no
				// arguments fails as a duplicate, and a request with arguments re-parses them as
				// the component list.
				boolean changeCheckRequired = true;
				TFACLogger.inventorylogger.debug("Current Inventory Arguments changed to" + args );
				if (args != null && args.length()>0 )
				{
					components = StringUtil.parseXmlString(args);
					changeCheckRequired = true;
				} 
				
				if(changeCheckRequired && (args == null || args.equals(""))){
					callingAction.setActionFailed("Duplicate run");
					callingAction.store();
					return;
				}
					
			}
		}
		
		
		// From here this request owns the record. Its arguments are saved so that a later request
		// can compare against them.
		invRun.setArguments(args);
		invRun.setStatus("RUNNING");
		invRun.store();
		callingAction.setActionStatus("RUNNING");
		callingAction.store();
		
		try {
			// Support mode needs an SR number. The exception is caught below, which marks both the
			// action and the run record failed.
			if (Properties.isSupportMode() && null == srNumber) {
				throw new Exception(
						"You must supply an SR Number when you're in Support Mode");
			}

			TFACLogger.inventorylogger.debug("dirList - " + dirList);
			
			TFADirectoryDA tfaDirDA = new TFADirectoryDA();				
			// An explicit list bypasses component selection; each path goes through
			// inventoryByDirectory.
			if(dirList != null){
				
				for(String dirToProcess : dirList)
				{
					if(!keeprunning){
		    			TFACLogger.inventorylogger.info("keeprunning is false, exit from run()");
		    			return;
		    		}
					inventoryByDirectory(dirToProcess, false);						
				}
				
			}else{

				try{
					PrimaryIndex<String, TFADirectory> priIdxDirectory = DbManager.getInstance().getAllEntities(TFADirectory.class);
	
					Set<TFADirectory> processingSet = new HashSet<TFADirectory>();
					
					TFACLogger.inventorylogger.debug("Components count - " + components.size());
					
					if(components.size() != 0) {
						
						// The components secondary index is queried with the upper-cased name, so
						// stored component keys must be upper case to match.
						SecondaryIndex<String, String, TFADirectory> compIdx = DbManager
								.getInstance()
								.getEntityStore()
								.getSecondaryIndex(priIdxDirectory, String.class, "components");
						
						for (ComponentEntity component : components) {
							
							String comp = component.getComponent();
							TFACLogger.inventorylogger.debug("Component to Collect : " + comp);
							
							EntityIndex<String, TFADirectory> compIterator = compIdx
									.subIndex(comp.toUpperCase());
							
							EntityCursor<TFADirectory> compCursor = compIterator.entities();
							TFACLogger.inventorylogger.debug("Directories count for " + comp + " - " + compIterator.count());
							
							List<TFADirectory> tfaDirs = new ArrayList<TFADirectory>();
							
							// Entities are copied into a list so the cursor can be closed before
							// any directory is processed. The finally block closes it if reading
							// failed partway.
							try {
								for (TFADirectory tfaDir : compCursor) {
									TFACLogger.inventorylogger.debug("Adding Directory to list for INV : " + tfaDir.getDirectoryPath());
									tfaDirs.add(tfaDir);
								}
								compCursor.close();
								compCursor = null;
							} catch (Exception e) {
								TFACLogger.inventorylogger.info("Exception while reading TFA Directories : " + e.getMessage());
								e.printStackTrace();
							} finally {
								if (compCursor != null) {
									compCursor.close();
									compCursor = null;
								}
							}
							
							
							
							for (TFADirectory tfaDir : tfaDirs) {
							
								// Directories already picked for an earlier component are not
								// checked again.
								boolean addToProcessingList = true;
								
								if(processingSet.contains(tfaDir)){
        						    addToProcessingList = false;
								}
								
								// When the request names subcomponents, each of the directory's
								// pairs must match. A database pair is the exception when the
								// request gives no instance: a matching database alone selects the
								// directory. For example, a request database=A with no instance
								// against a directory database=A, instance=B is selected, but a
								// request database=A, instance=C is rejected.
								Map subCompMap = component.getSubComponents();
								if(subCompMap!=null && subCompMap.size()>0 && addToProcessingList) {

									Map tfaSubCompMap = tfaDir.getSubComponentByComponent(comp);
									if(tfaSubCompMap!=null && tfaSubCompMap.size()>0){
								
										
										
										for (Iterator iterator2 = tfaSubCompMap.entrySet().iterator(); iterator2.hasNext();) {
											Map.Entry entry = (Map.Entry) iterator2.next();
											String key = (String) entry.getKey();
											String value = (String) entry.getValue();
											
											if ((key.equals("database") && !subCompMap.containsKey("instance"))) {
												
												if(subCompMap.containsKey(key) && ((String)subCompMap.get(key)).equalsIgnoreCase(value)){
													addToProcessingList = true;
													break;
												} else if (subCompMap.containsKey(key)) {
													addToProcessingList = false;
												}
												
											} else if(subCompMap.containsKey(key) && ((String)subCompMap.get(key)).equalsIgnoreCase(value)){
												
											} else {
												addToProcessingList = false;
											}
										
										}
									}
								}
								
								if(addToProcessingList){
									processingSet.add(tfaDir);
								}
							}
						}
						
						// Sorted so that removeSubDirectories sees a parent before the paths that
						// extend it. Nested directories are then dropped because a parent's walk
						// is recursive.
						List<TFADirectory> tfaDirs = new ArrayList<TFADirectory>(processingSet);
						Collections.sort(tfaDirs);
						
						List<TFADirectory> distinctDirs = removeSubDirectories(tfaDirs.toArray(),tfaDirs);
						
						for (TFADirectory tfaDir : distinctDirs) {
							String directoryPath = tfaDir.getDirectoryPath();
							
							File dirFile = new File(directoryPath);
							// Directories that have vanished from disk are removed from the store
							// instead of being inventoried.
							if (!dirFile.exists() ) {
								String msgPrefix = "Deleting non existant directory " + directoryPath + " from store ";
								String msgSuffix = TFADirectoryManager.removeDirectory(directoryPath, null, true);
								TFACLogger.inventorylogger.debug(msgPrefix + msgSuffix);
								
								continue;
							}
							
							TFACLogger.inventorylogger.info("Directory to process: " + directoryPath + " with component : " +  tfaDir.getComponents() + " lastInventory : " + tfaDir.lastInventoryTime );
	
							if(!keeprunning){
				    			TFACLogger.inventorylogger.info("keeprunning is false, exit from run()");
				    			return;
				    		}
							/**
				        	 * InventoryThread Interrupt Poll
				        	 */
				        	if (Thread.currentThread().isInterrupted()) {
				    			//Thread was interrupted, so stop processing
				        		TFACLogger.inventorylogger.info("InventoryThread received an interrupt signal.");
				        		keeprunning = false;
				    			break;
				    		}
							
							try {
								// The file count picks the path: above
								// Global.getFileCountInventorySwitch() the parallel file-list path
								// is used, otherwise filterAndProcess.
								long fileCount = FileList.countFilesInDirectory(tfaDir.getDirectoryPath());
								 
								TFACLogger.inventorylogger.debug("Directory files count - " + fileCount);
								TFACLogger.inventorylogger.debug("FileCount limit to switch to parallel run - " + Global.getFileCountInventorySwitch());
								
								Map<String, String> dirInvMetrics = new HashMap<String, String>();
						        // A fresh metrics map per directory. processDirectory and
						        // processDirectoryFilesInParallel find it by path and add to it.
						        invMetrics.put(tfaDir.getDirectoryPath(), dirInvMetrics);
								long start = System.currentTimeMillis();
								
								if(fileCount > Global.getFileCountInventorySwitch()){
									Date lastInvTime = tfaDir.getLastInventoryTime();
					    			// The window defaults to 4320 minutes, which is three days.
					    			// Otherwise it is the whole minutes since the last inventory,
					    			// capped at 4320. For example, a last run at minute 1000 with
					    			// now at minute 1090 gives 90, and a last run a week earlier
					    			// gives 10080, which is capped to 4320.
					    			long minutes = 4320L;
					    			if(lastInvTime != null){
					    				minutes = (Calendar.getInstance().getTimeInMillis()/TFAInventoryManager.MINUTE_MILLIS) - (lastInvTime.getTime()/TFAInventoryManager.MINUTE_MILLIS);
					    				if (minutes > 4320L){
					    					minutes = 4320L;
					    				}
					    			}
					    			TFACLogger.inventorylogger.info("Thread Pool Size: " + thread_pool_size);
									processDirectoryFilesInParallel(tfaDir, minutes);
								} else {
									filterAndProcess(tfaDir);								
								}
								
								dirInvMetrics.put("Duration", String.format("%.2f",Utilities.elapsedTime(start))+"s");
								//Putting the metrics for entire directory. 
								dirInvMetrics.put("No of files in directory", String.valueOf(fileCount));
								
								// Stamped once the directory is done, so the next run's age window
								// starts here. A directory that throws IOException keeps its old
								// time.
								tfaDir.setLastInventoryTime();
								tfaDir.store();
								
							}catch (ThreadInterruptedException ie)
							{
								// A store interrupt ends run at once and skips the completion
								// updates below.
								TFACLogger.inventorylogger.debug("InventoryThread received ThreadInterruptException while trying to process directory.", 2);
								keeprunning = false;
								ie.printStackTrace();
								return;
							}catch (IOException ioe)
							{
								TFACLogger.inventorylogger.error("IOException while processing directory " + directoryPath + " : " + ioe);
							}
							
						}
					}else{
						
						// With no components requested, every configured directory mapping that
						// has a stored TFADirectory is inventoried.
						Vector allDirs = DirectoryMappings.getInstance().getDirectories();
						for (Iterator iteratorXML = allDirs.iterator(); iteratorXML.hasNext();) {	
							DirectoryMappingType dt = (DirectoryMappingType) iteratorXML.next();
    						
    						TFADirectory tfaDir = tfaDirDA.pIdx.get(dt.directoryPath);
    						if (tfaDir == null) {
    							TFACLogger.inventorylogger.info("Directory not found in store: " + dt.directoryPath);
    							continue;
    						}
    						
    						List dbComps = tfaDir.getComponents();
    						
    						// Directories stored without components have them rebuilt from their
    						// mapping attributes before they are processed.
    						if(dbComps==null || dbComps.size()==0){
    							TFACLogger.inventorylogger.debug("Component is null for " + tfaDir.getDirectoryPath());
    							
    							Map dirMap = TFADirectoryManager.getDirectoryMapping(tfaDir.getDirectoryPath());
    							
        						
    							List mComps = dbComps;
        					    
        						Map mSubComps = new HashMap();
        							        							
        						for (Iterator iterator = dirMap.keySet().iterator(); iterator.hasNext();) {
        							String attrName = (String) iterator.next();
        							
        							// A comps attribute replaces the component list. If it
        							// contains a colon it is split on Properties.TFAARGSEP and
        							// each part is trimmed; otherwise it is a single component.
        							if(attrName.startsWith("comps")){
        								mComps = new ArrayList();
        								
        								if(((String) dirMap.get(attrName)).contains(":")) {
        									String[] mComp = ((String) dirMap.get(attrName)).split(Properties.TFAARGSEP);
        									for (String cmp : mComp) {
        										mComps.add(cmp.trim());
    										}
        								} else {
        									mComps.add(((String) dirMap.get(attrName)).trim());
        								}
        							}
        							
        							// A component attribute of the form name%key|value%key|value
        							// adds entries keyed name|key. For example,
        							// X%database|d%instance|i gives X|database to d and X|instance
        							// to i. Parts without exactly one pipe are skipped.
        							if(attrName.startsWith("component") && ((String) dirMap.get(attrName)).contains("%")) {
        								String[] mSubComp = ((String) dirMap.get(attrName)).split("%");
        								String mCompName = mSubComp[0].trim();
        								if(mSubComp.length >1 ){
        									for (int i = 1; i < mSubComp.length; i++) {
        										String scomp = mSubComp[i].trim();
        										String[] mSubCompLine = scomp.split("\\|");
										        if(mSubCompLine!=null && mSubCompLine.length==2){
											        mSubComps.put(mCompName+"|"+mSubCompLine[0], mSubCompLine[1]);
										        }
									        }
        								}
        							}
        							
        							// A collectall attribute sets both the flag and the collection
        							// policy.
        							if(attrName.startsWith("collectall"))
        							{
        								tfaDir.setCollectAll(true);
        								tfaDir.setCollectionPolicy("collectall");
        							}
        						}
        						
        						// If no comps attribute was found, mComps is still the stored null
        						// or empty list.
        						tfaDir.setComponents(mComps);
    							
        						if(mSubComps.size() > 0)
        						{
        							tfaDir.setSubcomponents(mSubComps);
        						}
    							
        						tfaDir.store();
        						TFACLogger.inventorylogger.debug("Updated directory : " + tfaDir.getDirectoryPath());
        						
        						TFACLogger.inventorylogger.debug("Database : " + tfaDir.database + " Instance : " + tfaDir.instance + " component : " + mComps + " subcomponent : " + mSubComps + " permission : " + tfaDir.permission + " owner : " + tfaDir.owner);
        						
    							
    						}
    						
    						// Every stored mapping joins the set, with or without components.
    						processingSet.add(tfaDir);
    						
    					}
						
						List<TFADirectory> tfaDirs = new ArrayList<TFADirectory>(processingSet);
						Collections.sort(tfaDirs);
						
						List<TFADirectory> distinctDirs = removeSubDirectories(tfaDirs.toArray(),tfaDirs);
						
						
						for (Iterator iterator = distinctDirs.iterator(); iterator.hasNext();) {
							
							TFADirectory tfaDir = (TFADirectory) iterator.next();
							
							String directoryPath = tfaDir.getDirectoryPath();
							
							File dirFile = new File(directoryPath);
							
							if (!dirFile.exists() ) {
								String msgPrefix = "Deleting directory " + directoryPath + " from TFA. ";
								String msgSuffix = TFADirectoryManager.removeDirectory(directoryPath, null, true);
								TFACLogger.inventorylogger.debug(msgPrefix + msgSuffix);
								
								continue;
							}
							
							TFACLogger.inventorylogger.info("Directory to process: " + directoryPath + " with component : " +  tfaDir.getComponents() + " lastInventory : " + tfaDir.lastInventoryTime );
							
							if(!keeprunning){
				    			TFACLogger.inventorylogger.info("keeprunning is false, exit from run()");
				    			return;
				    		}
							
							
							/**
				        	 * InventoryThread Interrupt Poll
				        	 */
				        	if (Thread.currentThread().isInterrupted()) {
				    			//Thread was interrupted, so stop processing
				        		TFACLogger.inventorylogger.info("InventoryThread received an interrupt signal.");
				        		keeprunning = false;
				    			break;
				    		}
							
				        	try {
	
								long fileCount = FileList.countFilesInDirectory(tfaDir.getDirectoryPath());
								 
								Map<String, String> dirInvMetrics = new HashMap<String, String>();
						        invMetrics.put(tfaDir.getDirectoryPath(), dirInvMetrics);
								long start = System.currentTimeMillis();
								
								if(fileCount > Global.getFileCountInventorySwitch()){
									Date lastInvTime = tfaDir.getLastInventoryTime();
					    			long minutes = 4320L;
					    			if(lastInvTime != null){
					    				minutes = (Calendar.getInstance().getTimeInMillis()/TFAInventoryManager.MINUTE_MILLIS) - (lastInvTime.getTime()/TFAInventoryManager.MINUTE_MILLIS);
					    				if (minutes > 4320L){
					    					minutes = 4320L;
					    				}
					    			}
									TFACLogger.inventorylogger.info("Process directory files in parallel for " + fileCount + " files");
									TFACLogger.inventorylogger.info("FileCount limit to switch Inventory: " + Global.getFileCountInventorySwitch());
									TFACLogger.inventorylogger.info("Thread Pool Size: " + thread_pool_size);
									processDirectoryFilesInParallel(tfaDir, minutes);
								} else {
									filterAndProcess(tfaDir);		
								}
								
								// The time is stamped and stored before the metrics are recorded.
								// filterAndProcess has already set it once on the sequential path.
								tfaDir.setLastInventoryTime();
								tfaDir.store();
								
								
								dirInvMetrics.put("Duration", String.format("%.2f",Utilities.elapsedTime(start))+"s");
								dirInvMetrics.put("No of files in directory", String.valueOf(fileCount));
							}catch (ThreadInterruptedException ie)
							{
								TFACLogger.inventorylogger.debug("InventoryThread received ThreadInterruptException while trying to process directory.", 2);
								keeprunning = false;
								return;
							}catch (IOException ioe)
							{
								TFACLogger.inventorylogger.error("IOException while processing directory " + directoryPath + " : " + ioe);
							}
						}
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				
				if(!keeprunning){
					TFACLogger.inventorylogger.info("keeprunning is false, exit from run(2)");
	    			return;
				}
				
			}

			// Cell nodes dump the inventory after every run, in the background unless running
			// offline.
			if(Properties.nodeType.equalsIgnoreCase("CELL")){
				TFACLogger.inventorylogger.info("Cell Inventory Dump Started...");	
				DumpInventoryXMLThread dumpInventoryXML = new DumpInventoryXMLThread();
	            if(dumpXmlQueue.offer(dumpInventoryXML)){
				   dumpInventoryXML.start();
				   if(Global.offlineMode){
					dumpInventoryXML.join();	
				   }
				}
			}
		
			File xmlFile = new File(Properties.inventoryXMLFile); 
			
			// inventory.xml is written only when it is missing. It holds just a header of time
			// zones and the index store, with no file records.
			if(!Properties.nodeType.equalsIgnoreCase("CELL") && !xmlFile.exists()){
			try {
					FileWriter fstream = new FileWriter(Properties.inventoryXMLFile);
					BufferedWriter out = new BufferedWriter(fstream);
					out.write("<files>\n");
				
					String crsTimeZone = TimeZoneUtil.getCRSTimeZone();
					if(crsTimeZone != null){
						String crsTimeZoneEntry = "<CRS_TZ>"+crsTimeZone+"</CRS_TZ>";
						out.write(crsTimeZoneEntry+"\n");
					}
					
					String sessTimeZone = Properties.timezone;
					
					if(sessTimeZone != null){
						String sessTimeZoneEntry = "<session_TZ>"+sessTimeZone+"</session_TZ>";
						out.write(sessTimeZoneEntry+"\n");	
					}
					
					String sysTimeZone = TimeZone.getDefault().getDisplayName();
					String sysTimeZoneEntry =  "<system_TZ>"+sysTimeZone+"</system_TZ>";
					out.write(sysTimeZoneEntry+"\n");
					
					if(Global.indexInventory){
						out.write("<store>Lucene</store>\n");
					} else {
						out.write("<store>None</store>\n");
					}
					out.write("</files>");
					out.close();
					fstream.close();
	
			} catch (IOException e) {
				TFACLogger.inventorylogger.error("IOException: Error while creating inventory.xml :" + e);
				e.printStackTrace();
			}		
			
			}
			
			// In offline mode with a non-empty environment setting, stored files are exported
			// through FileEntity's dump method.
			if(Global.offlineMode){
				TFACLogger.inventorylogger.error("Dumping files to Oracle DB");
				if(Properties.getEnvironment().length()!=0){
					long start = System.currentTimeMillis();
					FileEntity.dumpFilestoOracle();
					long end = System.currentTimeMillis();
					TFACLogger.inventorylogger.error("Time taken in seconds to dump files to Oracle DB : " + (end - start)/1000);
				}
			}
		}
		
		catch (ThreadInterruptedException ie)
		{
			// Ends without completing or failing either the run record or the action.
			TFACLogger.inventorylogger.info("InventoryThread received ThreadInterruptException.");
			ie.printStackTrace();
			return;
		}	
		catch (Exception e) {
			e.printStackTrace();
			
			// Any other failure marks the action failed and the run record EXCEPTION.
			callingAction.setActionFailed("Exception occurred");
			callingAction.store();
			
			invRun.setStatusFailed("EXCEPTION");
			invRun.store();
			
			return;
		}
		
		
		try {
			TFACLogger.inventorylogger.info("Complete.. Updating inventory Run Object to NOTRUNNING . and Action to COMPLETED");
			// Completion is recorded before the scanner step. A false keeprunning skips the
			// scanner and the metrics, but the run still counts as complete.
			callingAction.setActionComplete();
			callingAction.store();
			invRun.setStatusComplete();
			invRun.store();
			
			String client=callingAction.getActionRequestClient();	
			if(!keeprunning){
    			TFACLogger.inventorylogger.info("keeprunning is false, exit before scan");
    			return;
    		}
			// Realtime scanning is touched only when a new tailed file appeared, the node is not
			// ODADom0, the run is not offline, the request did not come from a diagnostic
			// collection thread, and rtscan is on. A running scanner gets new tailing threads;
			// otherwise a startrtscan action is queued.
			if(!Properties.getInstance().getNodeType().equals("ODADom0")  && !Global.offlineMode 
					&& !client.equalsIgnoreCase("DiagCollectionThread") && !client.equalsIgnoreCase("AutoDiagCollectionThread")
					&& Global.kvBool.get("rtscan")) {
				if(this.isNewAlertLog){
					if(Global.isRtScanRunning()) {
						Global.rtScanThread.addNewTailingThreads();
					} else {
						TFACLogger.inventorylogger.debug("Restarting RT Scanner due to new inventory completion");
						Action rtScanStartAction = new Action("startrtscan", host.getHostname(), "InventoryManager", "");
						rtScanStartAction.store();
					}
					this.isNewAlertLog = false;
				}
			}
			long timing_end = System.currentTimeMillis()/1000;
			TFACLogger.inventorylogger.info("Time taken to run Inventory in seconds : " + (timing_end - timing_start) );
			invMetrics.put("Inventory end time", (new Date()).toString());
			invMetrics.put("Time taken to run inventory", (timing_end - timing_start) + "s");
			printInventoryMetrics();
		}catch (ThreadInterruptedException ie)
		{
			TFACLogger.inventorylogger.info("InventoryThread interrupted when trying to update action.");
			ie.printStackTrace();
		}
		
		// In offline mode the metadata indexer thread is stopped once the inventory is done.
		if(Global.offlineMode && !Global.queue_indexer_thread_hash.isEmpty() && Global.queue_indexer_thread_hash.get("index_metadata") != null && Global.queue_indexer_thread_hash.get("index_metadata").isAlive()){
			TFACLogger.alertlogger.info("Stopping TFA Inventory Thread because TFA running in offline mode");
			Global.queue_indexer_thread_hash.get("index_metadata").stopThread();
		}
		
	}
	
	/**
	 * Sorts the keys and puts String entries under the general heading and per-directory maps
	 * under the directories heading, each directory's keys sorted too. The result is one
	 * statlogger message.
	 */
	private void printInventoryMetrics()
	{
		StringBuilder statsBuilder = new StringBuilder("\nInventory General Information\n");
		StringBuilder directoryStatsBuilder = new StringBuilder("Inventory Directories Information\n");
		String[] keys = invMetrics.keySet().toArray(new String[invMetrics.keySet().size()]);
		Arrays.sort(keys);
		String indent1 = "  ";
		for(String key : keys)
		{
			Object value = invMetrics.get(key);
			if(value instanceof String)
			{
				String str = (String) value;
				statsBuilder.append(indent1).append(key).append(" : ").append(str).append("\n");
			}
			else if(value instanceof HashMap)
			{
				// Per-directory maps are always created as HashMap, which is why this instanceof
				// test catches them.
				HashMap<String, String> dirStats = (HashMap) value;
				String[] dirStatsKeys = dirStats.keySet().toArray(new String[dirStats.keySet().size()]);
				Arrays.sort(dirStatsKeys);
				directoryStatsBuilder.append(indent1).append("Directory : ").append(key).append("\n");
				String indent2 = indent1 + "  ";
				for(String dirStatsKey : dirStatsKeys)
				{
					String dirStatsValue = dirStats.get(dirStatsKey);
					directoryStatsBuilder.append(indent2).append(dirStatsKey).append(" : ").append(dirStatsValue).append("\n");
				}
			}
		}
		
		TFACLogger.statlogger.info(statsBuilder.toString() + directoryStatsBuilder.toString());
	}

	
	/**
	 * Prints every stored file entity with printFileDetails. The cursor is closed in finally even
	 * if printing throws.
	 */
	public static void printInventory(PrintWriter writer) {
		PrimaryIndex < String, FileEntity > priIdx = DbManager
			.getInstance()
			.getAllEntities(FileEntity.class);
			
		EntityCursor < FileEntity > fileCursor = priIdx.entities();
		String srNumber = Properties.getSrContext();
		try {
			for (FileEntity file : fileCursor) {
				if(srNumber != null && file.srNumber.equals(srNumber)){
					file.printFileDetails(writer, null);
				}else{
					file.printFileDetails(writer, null);
				}
			}
		} finally {
			fileCursor.close();
		}
	}
	
	/**
	 * Scans every stored entity and compares the trimmed name to getFileName. The last match wins,
	 * and null means there was none.
	 */
	public static FileEntity getFileEntity(String fileName) {
		fileName = fileName.trim();
		FileEntity fileEntity = null;
		PrimaryIndex < String, FileEntity > priIdx = DbManager.getInstance().getAllEntities(FileEntity.class);
			
		EntityCursor < FileEntity > fileCursor = priIdx.entities();

		try {
			for (FileEntity file : fileCursor) {
				if (file.getFileName().equals(fileName)) {
					fileEntity = file;
				}
			}
		} finally {
			fileCursor.close();
		}
		return fileEntity;
	}
	
	/**
	 * Writes the name of every stored file, one per line, and closes the cursor in finally.
	 */
	public static void printInvFilesForMerge(PrintWriter writer, String srNumber) {
		
		PrimaryIndex < String, FileEntity > priIdx = DbManager
			.getInstance()
			.getAllEntities(FileEntity.class);
			
		EntityCursor < FileEntity > fileCursor = priIdx.entities();
		
		
		try {
			for (FileEntity file : fileCursor) {
				if(srNumber != null && file.srNumber.equals(srNumber) && file.isAlertLog()){
					writer.println(file.getFileName());
				}else{
					writer.println(file.getFileName());
				}
			}
		} finally {
			fileCursor.close();
		}
	
	}
	
	/**
	 * Writes the names of entities with no detected type to Properties.filesWithNoFileTypes. On
	 * success the cursor is closed and nulled, so the finally block closes it only after a
	 * failure; errors while closing are logged.
	 */
	private static void dumpFilesWithNoFileTypes() {
		FileWriter fstream=null;
		BufferedWriter out=null;
		FileEntity entity=null;
		FileEntityDA fEntityDA = new FileEntityDA();
		EntityCursor<FileEntity> crsr=null;
		try {
			fstream = new FileWriter(Properties.filesWithNoFileTypes);
			out = new BufferedWriter(fstream);
			out.write("<?xml version=\"1.0\" ?>\n");
			out.write("<files>\n");
			crsr = fEntityDA.pIdx.entities();
			for (Iterator iterator = crsr.iterator(); iterator.hasNext();) {
				 entity = (FileEntity) iterator.next();
				if(entity.getType()==null){
					out.write("< file>\n");
					out.write("<filename>"+entity.getFileName()+"</filename>\n");
					out.write("< /file>\n");
				}
			}
			out.write("</files>\n");
			crsr.close();
			crsr=null;
		
		} catch(Exception e){
			e.printStackTrace();
			
		} finally{
			try {
				if(null != out){
					out.close();
				}
				if(null != fstream){
					fstream.close();
				}
				if(null != crsr){
					crsr.close();
				}
			} catch (DatabaseException dbe) {
				TFACLogger.inventorylogger.error("TFAInventoryManager : DatabaseException in dumpFilesWithNoFileTypes while closing resources: " + dbe.getMessage());
			} catch (IOException ioe) {
				TFACLogger.inventorylogger.error("TFAInventoryManager : IOException in dumpFilesWithNoFileTypes while closing resources: " + ioe.getMessage());
			}
		
		}
		
	}
	
	/**
	 * Case-insensitive whole-name match: both the name and each pattern are upper-cased and
	 * trimmed before String.matches, and the first match returns true.
	 */
	private static boolean isSpecialFile(String fName) {
		Vector patterns = SpecialFilePatterns.getInstance().getNamePatterns();
		Iterator pit = patterns.iterator();
		String p = null;
		while(pit.hasNext()) {
			p = (String) pit.next();
			p = p.toUpperCase().trim();
			if (fName.toUpperCase().trim().matches(p)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the file filter used to select files for inventory in a directory.
	 */
	private IOFileFilter createFilter(boolean ignoreChecks, Date lastInvTime, List<String> invPatterns, String dir) {
		// Without a previous inventory the cutoff is three days before now.
		if (lastInvTime==null){
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, -3);
			lastInvTime = cal.getTime();
		}

			
		// With acceptOlder set to false, only files modified after the cutoff are kept.
		IOFileFilter oldFiles = new AgeFileFilter(lastInvTime, false);
		// In this host's crs/<host>/crs/trace directory, a file named exactly alert.log is
		// accepted even when it is older, because RegexFileFilter must match the whole name.
		if (dir.endsWith("crs" + File.separator + 
						Global.myhostname + File.separator + 
						"crs" + File.separator + 
						"trace")){
			IOFileFilter addtnl = new RegexFileFilter("alert\\.log$");
			oldFiles = FileFilterUtils.orFileFilter(addtnl,oldFiles);
		}
		
		RegexFilter ignoreFiles =  new RegexFilter(IgnoreFilesList.getInstance().getPatterns(), IOCase.INSENSITIVE);
		SuffixFileFilter ignoreExtensions =  new SuffixFileFilter(IgnoreExtensions.getInstance().getExtensions(), IOCase.INSENSITIVE);
		SuffixFileFilter filelist = new SuffixFileFilter("filelist");
		WildcardFileFilter filelistrat = new WildcardFileFilter("*rat_timings*");
		RegexFilter specialFiles =  new RegexFilter(SpecialFilePatterns.getInstance().getNamePatterns(), IOCase.INSENSITIVE);
		
		List<IOFileFilter> filters = new ArrayList<IOFileFilter>();
		// All filters must accept the file. It must be a non-directory, new enough, not on the
		// ignore lists unless ignoreChecks, visible and readable. It must not be a filelist or
		// rat_timings file or a special file, since those go to processSpecialFiles. When patterns
		// are given it must also match an inventory pattern.
		filters.add(FileFilterUtils.notFileFilter(FileFilterUtils.directoryFileFilter()));
		filters.add(oldFiles);
		if (!ignoreChecks){
			filters.add(FileFilterUtils.notFileFilter(ignoreFiles));
			filters.add(FileFilterUtils.notFileFilter(ignoreExtensions));
		}
		filters.add(HiddenFileFilter.VISIBLE);
		filters.add(CanReadFileFilter.CAN_READ);
		filters.add(FileFilterUtils.notFileFilter(filelist));
		filters.add(FileFilterUtils.notFileFilter(filelistrat));
		filters.add(FileFilterUtils.notFileFilter(specialFiles));
		if (invPatterns != null){
			IOFileFilter invPatternFilter = new RegexFilter(invPatterns, IOCase.INSENSITIVE);
			filters.add(invPatternFilter);
		}
		
		IOFileFilter filter = new AndFileFilter(filters);
		
		return filter;
	}
	
	
	/**
	 * Removes from dirs every path nested under an earlier one, changing dirs in place. It expects
	 * dbDirs sorted so that paths starting with dir1 follow it directly, because the inner loop
	 * stops at the first path that does not. The remainder must begin with the separator, so for
	 * /u/log, /u/log/trc and /u/logs only /u/log/trc is removed.
	 */
	private List<TFADirectory> removeSubDirectories(Object[] dbDirs, List<TFADirectory> dirs) {
		
		for (int i = 0; i < dbDirs.length; i++) {
		     String dir1 = ((TFADirectory)dbDirs[i]).getDirectoryPath();
		     for (int j = i + 1; j < dbDirs.length; j++) {
		    	 String dir2 = ((TFADirectory)dbDirs[j]).getDirectoryPath();
		            
		            boolean startsWith = dir2.startsWith(dir1);
		            
		            if(!startsWith){
		            	break;
		            }
		            
		            
		            String subDir2 = dir2.substring(dir1.length());
		            boolean isSub = subDir2.startsWith(File.separator);

		            
		            if (isSub) {
		            	dirs.remove(((TFADirectory)dbDirs[j]));
		            }
		            
		        }
		}
		
		return dirs;
		
	}
	
	/**
	 * Builds the sequential filter for one directory from its policy, last inventory time and
	 * patterns, runs processDirectory with it, and returns the filter for inventoryByDirectory's
	 * filter_only mode.
	 */
	private IOFileFilter filterAndProcess(TFADirectory tfaDir) {
		
		String directory = tfaDir.getDirectoryPath();
		boolean noExclusions = false; // Dir component is set to noexclusions
        // - that means no exclusions will be
        // considered
        // If a directory is set to "noexclusions" inv policy, no checks will be performed and the files in the dir will be collected straight away
        
		if(tfaDir.collectionPolicy!=null&&tfaDir.collectionPolicy.equals("noexclusions")){
    		TFACLogger.inventorylogger.info("Not performing ignoreFiles and ignoreExtensions checks on this directory : " + directory  + " because its collection policy is set to : " + tfaDir.collectionPolicy );
    		noExclusions = true;
        }
        
        IOFileFilter filter = null;
        
        // Inventory patterns are passed only when the list is non-empty; null adds no pattern
        // filter.
        if(tfaDir.getInvPatterns() !=null && tfaDir.getInvPatterns().size()>0){
        	filter = createFilter(noExclusions,tfaDir.lastInventoryTime,tfaDir.getInvPatterns(),directory);
        }else{
        	filter = createFilter(noExclusions,tfaDir.lastInventoryTime,null,directory);
        }
		
 		long t1 = System.currentTimeMillis()/1000;
 		processDirectory(directory,filter,new Boolean(noExclusions));
 		long t2 = System.currentTimeMillis()/1000;
 		TFACLogger.inventorylogger.debug("Time taken to processDirectory "+directory+": " + (t2 - t1) );
        
        // Sets only the in-memory time; the callers store the directory.
        tfaDir.setLastInventoryTime();
		
        return filter;
	}

	
	//Method for handing special cases where specific files need to be processed specially
	private void processSpecialFiles(String parentdir) {

		// Walks only files whose names match the special patterns, at any age, with no ignore
		// lists and no loop-guarding directory filter. These are the files that createFilter
		// removed from the main walk.
		RegexFilter specialFiles =  new RegexFilter(SpecialFilePatterns.getInstance().getNamePatterns(), IOCase.INSENSITIVE);
		Iterator<File> iter = null;
		try {

			iter = FileUtils.iterateFiles(new File(parentdir), specialFiles, TrueFileFilter.INSTANCE);

			FileEntity entity = null;
			while(iter.hasNext()) {
				File file = iter.next();

				if(!keeprunning){
					TFACLogger.inventorylogger.info("keeprunning is false, return from processSpecialFiles");
					return;
				}

				TFACLogger.inventorylogger.debug("Looking up file in BDb : " + file.getAbsolutePath());
				long t3b = System.currentTimeMillis();
				entity = new FileEntityDA().pIdx.get(file.getAbsolutePath());
				long t4b = System.currentTimeMillis();
				TFACLogger.inventorylogger.debug("Time taken to look up file in bdb in milliseconds : " + (t4b-t3b) + " for : " + file.getAbsolutePath());
				if (Thread.currentThread().isInterrupted()){
					//Thread was interrupted, so stop processing
					TFACLogger.inventorylogger.info("InventoryThread interrupted while iterating files.");
					return;
				}

				// Only new special files get their time range from the name; existing ones are
				// just refreshed from disk.
				if (entity==null){

					TFACLogger.inventorylogger.debug("Adding new file to TFA: " + file.getAbsolutePath());
					entity = new FileEntity(file);

					String fName = entity.getFileName();
					TFACLogger.inventorylogger.debug("Found special file : " + fName);
					
					try {

						DateFormat formatter = null;
						// Names with four digits then five two-digit groups joined by underscores
						// use the dotted yyyy.MM.dd.HH.mm.ss format. Other names use the
						// yy.MM.dd.HHmm stamp before .dat, and the end time is set one hour later.
						Pattern regex = Pattern.compile("\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}");
						Matcher matcher = regex.matcher(fName);
						String tStamp = null;
						if (matcher.find( )) {
							TFACLogger.inventorylogger.debug("Found ExaWatcher file: " + fName);
							tStamp = matcher.group().replaceAll("_",".");
							formatter = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
						} else {
							TFACLogger.inventorylogger.debug("Found OSW file: " + fName);
							tStamp = fName.substring(fName.lastIndexOf("_") + 1, fName.lastIndexOf(".dat"));
							formatter = new SimpleDateFormat("yy.MM.dd.HHmm"); 
						}

						Date firstDate = null;
						try {
							firstDate = formatter.parse(tStamp);
						} catch (ParseException e) {
							e.printStackTrace();
						}

						entity.setFirstTimestamp(firstDate);

						Calendar cal = Calendar.getInstance();
						cal.setTime(firstDate);
						cal.add(Calendar.HOUR_OF_DAY, 1);
						Date lastDate = cal.getTime();

						entity.setLastTimestamp(lastDate);

						TFACLogger.inventorylogger.debug("First timestamp : " + entity.getFirstTime());
						TFACLogger.inventorylogger.debug("Last timestamp : " + entity.getLastTime());

					} catch (Exception e) {
						TFACLogger.inventorylogger.debug("Exception in getting dates from special file: " + fName );
					}

				}else{
					//update it.
					TFACLogger.inventorylogger.debug("Updating file in TFA: " + file.getAbsolutePath());
					entity.updateFromFile(file);
				}


				long t3 = System.currentTimeMillis();
				if(entity.getType()==null)
					entity.setFileType();
				long t4 = System.currentTimeMillis();
				TFACLogger.inventorylogger.debug("Time taken to set file type in milliseconds : " + (t4-t3) + " for : " + file.getAbsolutePath());
				TFACLogger.inventorylogger.debug("Done Setting file type for entry : " + file.getAbsolutePath());

				long t5 = System.currentTimeMillis();
				if(entity.getBaseDirectory() != null)
				{
					entity.store();
				}
				else
				{
					TFACLogger.inventorylogger.info("Directory Mapping is null for file: " + entity.getFileName() + ". Not adding to TFA");
				}

				long t6 = System.currentTimeMillis();
				TFACLogger.inventorylogger.debug("Time taken to store file entity in BDb in milliseconds : " + (t6-t5) + " for : " + entity.getFileName(), 4);

			}
		}catch(IllegalArgumentException iae){
			TFACLogger.inventorylogger.debug("Caught Exception " + iae.getMessage() + " in processing directory : " + parentdir);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Copies all stored file entities into the Lucene index in the background. Callers place it on
	 * dumpXmlQueue before starting it, and its status moves from NOTRUNNING to RUNNING to
	 * COMPLETE.
	 */
	private class DumpInventoryXMLThread extends Thread {
	    
		private String status = "NOTRUNNING";
		public void setStatus(String status){
	    	this.status = status;
	    }
	        
	    public String getStatus(){
	    	return this.status;
	    }
	    public DumpInventoryXMLThread(){
	    }
	 
	    
	    
	    public void run() {
	    // The queue head is normally this thread itself, still NOTRUNNING, so the wait is skipped.
	    // If the head is a running dump, it is re-checked every twenty seconds, or with no sleep
	    // in offline mode. An empty queue means nothing is done.
	    DumpInventoryXMLThread dumpInventoryXML = dumpXmlQueue.peek();
	    if(dumpInventoryXML != null){
	        if(dumpInventoryXML.getStatus().equals("RUNNING")){
	            do{
	            	TFACLogger.inventorylogger.info("Waiting for previous dumping to complete");
	            	try {
	            		if(!Global.offlineMode){
	            			Thread.sleep(20000);
	            		}
	            		dumpInventoryXML = dumpXmlQueue.peek();
					} catch (InterruptedException ex) {
						TFACLogger.inventorylogger.error("DumpInventoryXmlManager: Interrupted while waiting for dump xml");
					}
	                                
	            } while(dumpInventoryXML.getStatus().equals("RUNNING"));
	                                
	        }
	        status = "RUNNING";
	        
			long t1 = System.currentTimeMillis();
			
			TFACLogger.inventorylogger.info("Dumping files from store to Lucene");
	    	FileEntity.dumpFilesFromStoreToLucene();
	    	long t2 = System.currentTimeMillis();
	    	TFACLogger.inventorylogger.info("Time taken in seconds to dump files to Lucene : "+(t2-t1)/1000);
	    	status = "COMPLETE";
	    	// Frees the single queue slot so the next run can start a dump.
	    	dumpXmlQueue.poll();
	    }
	    }
	 }
	
	/**
	 * Inventories the mapping equal to directory, or mappings whose path contains it as a
	 * substring. For example, /a/b selects both /a/b/log and /x/a/b. An exact match is processed
	 * and then ends the loop. With filter_only the sequential path is always used and the filter
	 * from the last directory processed is returned; otherwise the method returns null.
	 */
	public IOFileFilter inventoryByDirectory(String directory, boolean filter_only) {
		IOFileFilter tmp_filter = null;
		boolean flag=false;
		TFADirectoryDA tfaDirDA = new TFADirectoryDA();
		for (Iterator iteratorXML = DirectoryMappings.getInstance()
				.getDirectories().iterator(); iteratorXML.hasNext();) {			
			DirectoryMappingType dt = (DirectoryMappingType) iteratorXML.next();
			
			try{
				String directoryPath = null;
				if(dt.directoryPath.equals(directory)){
					directoryPath = directory;
					flag = true;
				}else{
					if(dt.directoryPath.contains(directory)){
						directoryPath = dt.directoryPath;
					}
				}
				
				if(directoryPath == null)continue;
				
				// Mappings without a stored TFADirectory are skipped.
				TFADirectory tfaDir = tfaDirDA.pIdx.get(directoryPath);
				
				if(tfaDir!=null) {
				
					TFACLogger.inventorylogger.info("Directory to process " + directoryPath );
					long fileCount = FileList.countFilesInDirectory(tfaDir.getDirectoryPath());
					Map<String, String> dirInvMetrics = new HashMap<String, String>();
					invMetrics.put(tfaDir.getDirectoryPath(), dirInvMetrics);
					long start = System.currentTimeMillis();
					
					if(!filter_only && fileCount > Global.getFileCountInventorySwitch()){
						Date lastInvTime = tfaDir.getLastInventoryTime();
		    			long minutes = 4320L;
		    			if(lastInvTime != null){
		    				minutes = (Calendar.getInstance().getTimeInMillis()/TFAInventoryManager.MINUTE_MILLIS) - (lastInvTime.getTime()/TFAInventoryManager.MINUTE_MILLIS);
		    				if (minutes > 4320L){
		    					minutes = 4320L;
		    				}
		    			}
						TFACLogger.inventorylogger.info("Process directory files in parallel for " + fileCount + " files");
						TFACLogger.inventorylogger.info("FileCount limit to switch Inventory: " + Global.getFileCountInventorySwitch());
						TFACLogger.inventorylogger.info("Thread Pool Size: " + thread_pool_size);
						processDirectoryFilesInParallel(tfaDir, minutes);
					} else {
						if(filter_only){
							tmp_filter = filterAndProcess(tfaDir);
						}else{
							filterAndProcess(tfaDir);
						}
					}
					
					dirInvMetrics.put("Duration", String.format("%.2f",Utilities.elapsedTime(start))+"s");
					dirInvMetrics.put("No of files in directory", String.valueOf(fileCount));

					tfaDir.setLastInventoryTime();
					tfaDir.store();
				}
				
				if(flag){
					break;
				}
			}catch(Exception e){
				// A failure in one directory is logged, and the next mapping is tried.
				TFACLogger.inventorylogger.error("Exception in process directory " + dt.directoryPath );
				continue;
			}
		}
		if(filter_only){
			return tmp_filter;
		}else{
			return null;
		}
	}
}
