package oracle.rat.tfa;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.ThreadInterruptedException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLSocket;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexUtils;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import org.apache.commons.io.IOUtils;

/**
 * Runs one diagnostic collection identified by collectionId, writing files into the shared zip
 * stream out.
 */
public class DiagCollection implements Runnable 
{

	private String collectionId;
	private ZipOutputStream out = null;
	private String myHostName = null;
	
	DiagcollectLog diaglogs = null;

	boolean ipsonly = false;
	
	

	/**
	 * Return Status of a cell
	 * @param cellName
	 * @return exit value of the ping command
	 * @throws Exception 
	 */
	private int getCellStatus(String cellName) throws Exception
	{
		String pingCmdWorkDir = HandlersUtil.getCommandLocation("ping");

		String[] pingCmdArgs = null;
		if (Properties.isSolaris())
		{
			pingCmdArgs = new String[] { "-W", "2", "-s", cellName, "1","1" };
		}
		else
		{
			pingCmdArgs = new String[] { "-c", "1", "-w", "2", cellName };
		}
		
		
		TFACLogger.collectionlogger.info("Command to check cell status : " + pingCmdWorkDir + " " + Arrays.toString(pingCmdArgs));

		Process pingCell = ExecUtil.execute(pingCmdWorkDir, pingCmdArgs);

		// Blocks until ping exits; callers treat any positive exit value as the cell being down.
		return pingCell.waitFor();
		
	}


	/**
	 * Wait for 15 mins if there are any down cells
	 * @param cellList comma separated list of cells
	 * @return comma separated list of reachable cells if any cell was down, otherwise the given list
	 */
	private String checkCellAccessibility(String cellList)
	{ 
		
		TFACLogger.collectionlogger.info("Checking cell is reachable or not");
		String[] cells = cellList.split(",");
		int cellDown = 0;
		boolean waitForPingSucess = true;
		int waitCount = 1;
		int totalWaitCount = 1;
		int exitVal = 0;
		StringBuffer unreachableCells = new StringBuffer();
		try {

			for (String cell : cells) {

				int cellWait = 0;
				exitVal = 0;
				TFACLogger.collectionlogger.info("Check cell status for : " + cell);
		    	exitVal = getCellStatus(cell);
				TFACLogger.collectionlogger.info("Exit Val from Check cell status : " + Integer.toString(exitVal));

				if ( exitVal > 0 ) {

		    		cellDown = 1 ;

					TFACLogger.collectionlogger.info("Cell " + cell + " is Down waiting for up to 15 mins for all cells");
					diaglogs.writeLog("Cell " + cell + " is Down waiting for up to 15 mins for all cells", false);

		    		// waitForPingSucess and totalWaitCount carry over from earlier cells, so once
		    		// one cell has answered, later down cells are not waited on.
		    		while (waitForPingSucess && (totalWaitCount < 15) && cellWait < 15 ) {
		    			synchronized(this)
						{
		        			// Waits on this object's monitor for 60,000 ms, so a notify on this
		        			// object ends the minute early; an InterruptedException reaches the
		        			// outer catch.
		        			this.wait(1000 * 60);
						}
						cellWait++;
						TFACLogger.collectionlogger.info("Waited " + cellWait + " minutes to check unreachable cell status for : " + cell);
						exitVal = getCellStatus(cell);
						TFACLogger.collectionlogger.info("Exit Val from Check cell status : " + Integer.toString(exitVal));
						if ( exitVal > 0 )
						{
							// This adds the running cellWait each minute, so for a cell that stays
							// down the total goes 2, 4, 7, 11, 16, and the wait ends after five
							// one-minute checks.
							totalWaitCount = totalWaitCount + cellWait;
						}
						else
						{
							TFACLogger.collectionlogger.info("Exiting wait to check cell status : " + cell);
							waitForPingSucess = false;
						}
						TFACLogger.collectionlogger.info("Wait Count : " + Integer.toString(cellWait));
						TFACLogger.collectionlogger.info("Total Wait Count : " + Integer.toString(totalWaitCount));

		    		}

				}

		    }

			if (cellDown != 0) {

				TFACLogger.collectionlogger.info("Wait Exceeded recheck cell status for cells");

				for (String cell : cells) {
					TFACLogger.collectionlogger.info("Check cell status for : " + cell);
			    	exitVal = getCellStatus(cell);

					TFACLogger.collectionlogger.info("Exit Val from Check cell status : " + Integer.toString(exitVal));

					// Exit value 0 means ping reached the cell, so the result lists the cells that
					// answered the recheck.
					if ( exitVal < 1 )
					{
						TFACLogger.collectionlogger.debug("Adding cell " + cell + " to list");
						unreachableCells.append( cell + ",");
					}

				}
				if (unreachableCells.length() > 0) {
					cellList = unreachableCells.deleteCharAt(unreachableCells.length() - 1).toString();  
				}
				else
				{
					// No cell answered the recheck, so the caller gets null rather than an empty
					// string.
					cellList = null;
				}

			}
		}
		catch (Exception e)
		{
			e.printStackTrace();

			TFACLogger.collectionlogger.error("Exception in checkCellAccessibility:" + e);
		} 
		
		// If no cell was ever down, the list comes back as given; after an exception it is
		// whatever cellList held at that point.
		return cellList;
	}

	/**
	 * Stores an action so that collection from an unreachable node is handled by a later run.
	 */
	public void createActionForUnreachableNode(String type, String string)
	{
		Action newCollect = new Action("unreachablenode",string,"DiagCollectionThread",type);
		newCollect.store();
		TFACLogger.collectionlogger.info("Added action for collection from unreachable node : " + string);
	}
	
	/**
	 * Add thread to List of Collection Objects
	 * @param objectName
	 * @param object
	 */
	public void collectObjects(String objectName, Object object)
	{
		Map<String, Object> diagcollects = null;
		
		if (Global.collectThreads.containsKey(this.collectionId))
		{
			diagcollects = Global.collectThreads.get(this.collectionId);
			diagcollects.put(objectName, object);
			Global.collectThreads.put(this.collectionId, (HashMap<String, Object>) diagcollects);
		}
		else
		{
			diagcollects = new HashMap<String, Object>();
			diagcollects.put(objectName, object);
			Global.collectThreads.put(this.collectionId, (HashMap<String, Object>)diagcollects);
		}
		
		TFACLogger.collectionlogger.debug("Adding Thread : " + objectName);
	}
	
	/**
	 * Starts the inventory thread, then pauses up to one second; synchronized is required to call
	 * wait, and an interrupt only ends the pause.
	 */
	public synchronized void startDiagInventoryThread(Action action)
	{
		TFAInventoryManager invThread = new TFAInventoryManager(action);
		
		new Thread(invThread,"Inventory_"+this.collectionId).start();
		try {
			wait(1000);
		} catch (InterruptedException e) { }
	}

	
	private void runRemoteDiagCollection(String flags) 
	{
		List<String> remoteNodes = TFAHost.getHostsInTFA();
		// Example: host "n1" with flags "-node all" sends "n1:startdiagcollection:-node all".
		String remoteDiagCollectRequest = myHostName + ":startdiagcollection:" + flags;
		
		for (String remoteNode : remoteNodes)
		{
			// The node name is a substring match on the whole flag string, so a name contained in
			// another node's name or in another flag also matches.
			if (!remoteNode.equals(myHostName) && (flags.contains("-node all") || flags.contains(remoteNode)))
			{
				TFACLogger.collectionlogger.debug("Remote Collection Request : " + remoteDiagCollectRequest);
				TFACLogger.collectionlogger.debug("Making Socket connection to :" + remoteNode);

				// try-with-resources accepts a null socket; the null check below then skips this
				// node.
				try (SSLSocket remoteNodeServerSock = SocketManager.getSecureSocketConnection(remoteNode, Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword))
				{
					if(remoteNodeServerSock == null){
						TFACLogger.collectionlogger.debug( "Unable to connect to " + remoteNode);
						continue;
					}

					// Closing the writer also closes the socket's output stream and so the socket,
					// which is why the close below is guarded.
					try (PrintWriter requestWriter = new PrintWriter(remoteNodeServerSock.getOutputStream(), true)) {
						requestWriter.println(remoteDiagCollectRequest);
					}
					catch(IOException e){
						TFACLogger.logger.error("IOException while reading Socket Streams : " + e.getMessage(), e);
					}
					if(!remoteNodeServerSock.isClosed()){
						remoteNodeServerSock.close();
					}
				} catch (IOException e) {
					TFACLogger.collectionlogger.error("IOException while sending remote diagcollection request to " + remoteNode);
				} catch (ThreadInterruptedException e) {
					TFACLogger.collectionlogger.error("ThreadInterruptedException while sending remote diagcollection request to " + remoteNode);
					// Rethrown so no further nodes are contacted; an IOException only skips this
					// node.
					throw e;
				}
			}
		}
	}
	
	private Date getTimestampFromFlags(String commandFlags)
	{
		Date time = null;
		String[] tokens = commandFlags.split(" ");
		String timestamp = null;
		
		// If "-for" appears more than once, the last one wins.
		for (int i = 0;i < tokens.length;i++)
		{
			if (tokens[i].equalsIgnoreCase("-for"))
			{
				// Example: "-for 2013-Nov-18 17:22:08" yields "2013-Nov-18 17:22:08". When the
				// flags contain ':' anywhere, "-for" needs two following tokens or the index goes
				// out of bounds.
				if (commandFlags.contains(":") && tokens[i+2].contains(":"))
				{
					timestamp = tokens[i+1] + " " + tokens[i+2];
				}
				else
				{
					timestamp = tokens[i+1];
				}
			}
		}
		
		if (timestamp != null)
		{
			time = StringUtil.getDateFromString(timestamp);
		}
		
		return time;
	}
	
	
	private String getOutFileFromFlags(String commandFlags)
	{
		String zipFile = null;
		String[] tokens = commandFlags.split(" ");
		
		for (int i = 0;i < tokens.length;i++)
		{
			if (tokens[i].equalsIgnoreCase("-z"))
			{
				// The last "-z" wins; a trailing "-z" with no value throws
				// ArrayIndexOutOfBoundsException.
				zipFile = tokens[i+1];
			}
		}
		
		return zipFile;
	}

	private String getArgumentsForInventory(String arguments, Map<String, List<String>> componentMap, Map<String, List<String>> componentHasSubComponents, String inventoryArgs)
	{
		String args = inventoryArgs;

		String[] commandArgs = arguments.trim().split(" ");

		for (int i = 0; i < commandArgs.length; i++)
		{
			String component = commandArgs[i].trim();

			// Replaces "database" anywhere in the token, e.g. "-database" becomes "-rdbms".
			if ( component.contains("database") )
			{
				component = component.replace("database", "rdbms");
			}

			String nextComp = null;
			// nextComp is null for the last token.
			if ( i < (commandArgs.length - 1))
			{
				nextComp = commandArgs[i + 1];
			}
			buildComponentList(component, componentMap,componentHasSubComponents, nextComp);
		}
		// A closing tag already in inventoryArgs is removed so more components can be appended; it
		// is added back at the end.
		if (args.contains("</components>"))
		{
			args = args.replace("</components>", "");
		}
		else
		{
			args += "<components>";
		}

		for (String component : componentMap.keySet())
		{
			if (componentMap.get(component) != null)
			{
				for (String componentDB : componentMap.get(component))
				{
					String componentDatabase =componentDB;
					String componentInstance="";
					// Example: "orcl~orcl1~orcl2" emits two RDBMS components, both with database
					// orcl and with instances orcl1 and orcl2.
					if(componentDB.contains("~")) {
						String[] myDB =componentDB.split("~");
						// "orcl~" splits to just ["orcl"], so it emits no component at all.
						if(myDB!=null && myDB.length>0) {
							componentDatabase=myDB[0];
							for(int i=1;i<myDB.length;i++) {
								componentInstance=myDB[i];
								args += "<component><name>" + component.toUpperCase() + "</name>";
								args += "<sub-components>";
								args += "<subcomponent name=\"database\">" + componentDatabase + "</subcomponent>";
								args += "<subcomponent name=\"instance\">" + componentInstance + "</subcomponent>";
								args += "</sub-components>";
								args += "</component>";
							}
						}
					}else {
						args += "<component><name>" + component.toUpperCase() + "</name>";
						args += "<sub-components>";
						args += "<subcomponent name=\"database\">" + componentDatabase + "</subcomponent>";
						args += "</sub-components>";
						args += "</component>";
					}
				}
			}
			else
			{
				// A null list for a component emits the bare component with no sub-components.
				args += "<component><name>" + component.toUpperCase() + "</name>";
				args += "</component>";

			}

		}


		if (Properties.getInstance().getNodeType().equalsIgnoreCase("CELL"))
		{
			args += "<component><name>CELL</name>";
			args += "</component>";
			// CELL is also recorded in componentMap so callers see it alongside the parsed
			// components.
			componentMap.put("CELL", null);
		}

		if (! args.contains("</components>"))
		{
			args += "</components>";
		}

		return args;
	}

	private Date getDateFromString(String dateStr) {

		String[] dateAfterProcess = null;
		int month;
		int day;
		int year;
		int hour = 0;
		int minute = 0;
		int second = 0;

		// Runs of whitespace collapse to one space so the split on " " gives date and time tokens.
		String dateString = dateStr.trim().replaceAll("\\s+"," ");

		//Check all scenarios
		if (dateString.contains(".")) {
			// "11.18.2013"
			dateAfterProcess = dateString.split("\\.");
		} else if (dateString.contains("-") && dateString.contains(":")) {
			// "2013-Nov-18 17:22:08"
			String[] dateTimeTokens = dateString.split(" ");


			if ( dateTimeTokens.length > 1 ) {
				// Yr-Mt-Dt
				String[] dateTokens1 = dateTimeTokens[0].trim().split("-");
				// Hr:Min:Sec
				String[] timeTokens = dateTimeTokens[1].trim().split(":");

				dateAfterProcess = new String[dateTokens1.length + timeTokens.length];

				// Get MM.
				dateAfterProcess[0] = dateTokens1[1].trim();
				// Get DD.
				dateAfterProcess[1] = dateTokens1[2].trim();
				// Get YYYY.
				dateAfterProcess[2] = dateTokens1[0].trim();

				for(int i = 0 ; i < timeTokens.length ; i++) {
					dateAfterProcess[dateTokens1.length + i] = timeTokens[i].trim();
				}
			}

		} else if (dateString.contains("-")) {
			// "2013-Nov-18"
			String[] dateTokens1 = dateString.split("-");

			dateAfterProcess = new String[dateTokens1.length];
			// Get MM.
			dateAfterProcess[0] = dateTokens1[1].trim();
			// Get DD.
			dateAfterProcess[1] = dateTokens1[2].trim();
			// Get YYYY.
			dateAfterProcess[2] = dateTokens1[0].trim();

		} else if (dateString.contains("/") && dateString.contains(" ")) {
			// "Nov/18/2013 17:22:08"
			String[] dateTimeTokens = dateString.split(" ");

			if ( dateTimeTokens.length > 1 ) {

				String[] dateTokens1 = dateTimeTokens[0].trim().split("/");
				String[] timeTokens = dateTimeTokens[1].trim().split(":");

				dateAfterProcess = new String[dateTokens1.length + timeTokens.length];

				for(int i = 0 ; i < dateTokens1.length ; i++) {
					dateAfterProcess[i] = dateTokens1[i].trim();
				}

				for(int i = 0 ; i < timeTokens.length ; i++) {
					dateAfterProcess[dateTokens1.length + i] = timeTokens[i].trim();
				}

			}

		} else if (dateString.contains("/")) {
			dateAfterProcess = dateString.split("/");
		} else {
			// throw exception
			throw new EmptyStackException();
		}

		//Now that day, month and year are fetched find the month between '0'-'11'
		month = 0;
		day = 0;
		year = 0;
		hour = 0;
		minute = 0;
		second = 0;

		// Starts from the current time; MILLISECOND is never set, so it keeps the current value.
		Calendar rightNow = Calendar.getInstance();

		if (dateAfterProcess.length > 0) {
			String[] MONTH = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
					"Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
			String[] MONTH_Lowercase = {"jan", "feb", "mar", "apr", "may", "jun",
					"jul", "aug", "sep", "oct", "nov", "dec"};
			List<String> months = Arrays.asList(MONTH);
			List<String> months_lowercase = Arrays.asList(MONTH_Lowercase);


			if (months_lowercase.contains(dateAfterProcess[0].toLowerCase())) {
				// "nov/18/2013 17:22:08"
				month = months_lowercase.indexOf(dateAfterProcess[0].toLowerCase());
			} else {
				// "11/18/2013 17:22:08"
				month = new Integer(dateAfterProcess[0]) - 1;
			}

			// The log string is built before any check, so a numeric month outside 1–12 makes
			// months.get throw here.
			TFACLogger.collectionlogger.debug("Setting Month to " + months.get(month));

			if (dateAfterProcess.length > 1) {
				day = new Integer(dateAfterProcess[1]);
				TFACLogger.collectionlogger.debug("Setting Day to " + dateAfterProcess[1]);
			} else {
				// throw exception
				TFACLogger.collectionlogger.info("NO DAY FOUND***");
				throw new EmptyStackException();
			}

			if (dateAfterProcess.length > 2) {
				year = new Integer(dateAfterProcess[2]);
				// Two-digit years below 30 get 2000 added: "13" becomes 2013.
				if ( year < 30 ) {
					year = 2000 + year;
				}
				TFACLogger.collectionlogger.debug("Setting Year to " + year);
			} else {
				// throw exception
				TFACLogger.collectionlogger.info("NO YEAR FOUND***");
				throw new EmptyStackException();

			}

			if(dateAfterProcess.length > 3 && dateAfterProcess[3] != null){
				//In case the time isnt added - default is 0:0:0
				TFACLogger.collectionlogger.debug("Setting Hour to " + dateAfterProcess[3]);
				hour = new Integer(dateAfterProcess[3]);
			}
			if(dateAfterProcess.length > 4 && dateAfterProcess[4] != null){
				TFACLogger.collectionlogger.debug("Setting Minute to " + dateAfterProcess[4]);
				minute = new Integer(dateAfterProcess[4]);
			}
			if(dateAfterProcess.length > 5 && dateAfterProcess[5] != null){
				TFACLogger.collectionlogger.debug("Setting Second to " + dateAfterProcess[5]);
				second = new Integer(dateAfterProcess[5]);
			}
			rightNow.set(Calendar.MONTH, month);
			rightNow.set(Calendar.DAY_OF_MONTH, day);
			rightNow.set(Calendar.YEAR, year);
			rightNow.set(Calendar.HOUR_OF_DAY, hour);
			rightNow.set(Calendar.MINUTE, minute);
			rightNow.set(Calendar.SECOND, second);


			return rightNow.getTime();

		} else {
			// throw exception
			TFACLogger.collectionlogger.info("NO MONTH FOUND***");
			throw new EmptyStackException();

		}
	}

	private void addAdrIncidentFilesToZip(Map<String, List<String>> componentMap, Date fromTime, Date toTime, String zipLocation, String maskLocation, String node)
	{
		try {
			List<String> dbs=componentMap.get("rdbms");
			List<String> adrincidentfiles = new ArrayList<String>();

			// Index timestamps carry milliseconds, e.g. "20131118172208123".
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");

			//Call indexsearch to get list of incidents
			String subCommand = "{\"data_type\":\"event\", \"name\":\"Incident\"}";
			String[] queryArgs = { "-tfahome", Properties.getTFAHome(), "-indexloc", Properties.outputDir + File.separator + "index", "-json", subCommand, "-fields", "all" };
			TFACLogger.collectionlogger.debug("Inside addAdrIncidentFilesToZip : indexSearch : ARGS: " + String.join(" ",queryArgs));
			String queryResult = null;
			try {
				queryResult = TFAIndexSearcher.indexSearch(queryArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
			TFACLogger.collectionlogger.debug("Inside addAdrIncidentFilesToZip : indexSearch : RESULT: " + queryResult);
			List<HashMap<String,String>> searchResults =null;

			if (queryResult !=null) {
				searchResults = TFAIndexUtils.parseJSONToHash(queryResult);
			}

			if(null != searchResults) {

				// The try wraps the whole loop, so one bad result ends the scan; files already
				// listed are still zipped.
				try {
					for(int i = 0 ; i < searchResults.size() ; i++) {
						// content is split on ':' and the path is token 1, or token 2 when token 1
						// says "incident details"; a path containing ':' is cut short.
						String[] contentTokens = searchResults.get(i).get("content").split(":");
							String fileName = contentTokens[1].trim();

							if (fileName.toLowerCase().contains("incident details")) {
								fileName = contentTokens[2].trim();
							}

							Date time = formatter.parse(searchResults.get(i).get("timestamp"));
							String component = searchResults.get(i).get("component");
							String database = searchResults.get(i).get("database");

							TFACLogger.collectionlogger.debug("Comparing ADR incident time : " + time + " with : " + fromTime + " and " + toTime);
							File adrIncidentFile = new File(fileName);

							if (!adrIncidentFile.exists()) {
								TFACLogger.collectionlogger.info("Incident File: " + fileName + " has not been found.");
							} else if (time.after(fromTime) && time.before(toTime)) {
								TFACLogger.collectionlogger.debug("Collecting incident with component : " + component);
								TFACLogger.collectionlogger.debug("Comparing incident database : " + database + " with " + dbs);
								// With no databases requested, inclusion follows the local or
								// remote rdbms setting, and local incidents are left out when
								// ipsonly is set.
								if ( dbs==null) {
									if (node.equals(myHostName)) {
										if (includeComponent("local", "rdbms") && !ipsonly) {
											adrincidentfiles.add(fileName);
										}
									} else {
										if (includeComponent("remote", "rdbms")) {
											adrincidentfiles.add(fileName);
										}
									}
								}
								else {
									// The database matches only if the list holds its
									// all-lowercase or all-uppercase form.
									if (dbs.contains(database.toLowerCase()) || dbs.contains(database.toUpperCase())) {
										adrincidentfiles.add(fileName);
									}
								}

							}
					}
				} catch (ThreadInterruptedException e) {
					TFACLogger.collectionlogger.error("DiagCollection: ThreadInterruptedException while collecting ADRIncidents");
					throw e;
				} catch (DatabaseException e) {
					TFACLogger.collectionlogger.error("DiagCollection: DatabaseException while collecting ADRIncidents");

				} catch (Exception e) {
					TFACLogger.collectionlogger.error("DiagCollection: Exception while collecting ADRIncidents");
				}
			}

			TFACLogger.collectionlogger.debug("List of incident files satisfying our time range : " + adrincidentfiles);

			for (String filename : adrincidentfiles)
			{
				FileInputStream input = null;
				TFACLogger.collectionlogger.debug("Incident Filename: " + filename);

				String zipFilename = null;
				zipFilename = getFileName(filename, zipLocation);

				TFACLogger.collectionlogger.debug("Pruned FileName: " + zipFilename);
				
				// getFileName returns "DONOTCOLLECT" for files that must be left out.
				if ( zipFilename.equals("DONOTCOLLECT") ) continue;

				
				try {
					// Called before every entry so the archive can be rolled over before the next
					// file is written.
					splitZip();
					if ( Global.maskingOn )
					{
						String maskedFile = maskStringsInFile(filename, maskLocation);
						input = new FileInputStream(maskedFile);
					}
					else
					{
						input = new FileInputStream(filename);
					}

					ZipEntry entry = new ZipEntry(zipFilename);
					// The entry time comes from the original file even when a masked copy is
					// zipped.
					entry.setTime(new File(filename).lastModified());
					out.putNextEntry(entry);

					IOUtils.copy(input, out);

					out.closeEntry();
				}
				catch(ZipException e)
				{
					TFACLogger.collectionlogger.error("ZipException: Failed to zip file: "+filename);
				}
				catch(IOException e)
				{
					TFACLogger.collectionlogger.error("IOException: Failed to zip file: "+filename);
					e.printStackTrace();
				}
				catch(ThreadInterruptedException e)
				{
					TFACLogger.collectionlogger.error("ThreadInterruptedException: Failed to zip file: "+filename);
					throw e;
				}
				catch(Exception e)
				{
					TFACLogger.collectionlogger.error("Exception: " + e.getMessage() + " Failed to zip file: "+filename);
				}
				finally {
					try {
						// Closed in finally so a failed entry does not leave the file open.
						if ( null != input) input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
