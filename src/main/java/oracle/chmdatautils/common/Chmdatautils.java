/*
 * Sets up logging through ChmdataHelper and runs two workflows on CHM data. createZip resolves and
 * validates a JSON dump directory, a time window and a release version, then hands the copying to
 * ChmdataJSONFileParser. processCHMLogs decides from the file names in a directory whether to run
 * ChmdataWriter.readJsonLog, covertJson, or neither. covertJson rewrites each gzipped log in
 * place, line by line, through ChmJsonConvert. Every constructor recomputes the static host and
 * jsonPath from the node name, so the latest construction decides them for all instances.
 */
package oracle.chmdatautils.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import oracle.chmdatautils.chmconvert.ChmJsonConvert;
import oracle.chmdatautils.jsonzip.ChmdataJSONFileParser;
import oracle.chmdatautils.jsonzip.ChmdataWriter;

public class Chmdatautils {
	  
	 private boolean m_debugFlag;
	 private boolean m_isLocaldumpPresent;

	 private int	m_logSize; 		   /* log file size */
	 private int	m_numberOfLogFiles; /* log files count */
	 private int	m_rVersion;
	 private String 	m_logfileLocation;   /* log file location */
	 private String  m_fullReleaseVersion; 
	 private String  m_completeReleaseVersion;
	 private static String hostName;
	 /**
	  * Set by every constructor from ChmdataHelper.getNodeName(); it is separate from hostName,
	  * which only sethostName changes.
	  */
	 private static String host;
	 /**
	  * Relative dump path; with "/" as separator and node "n1" it is crsdata/n1/crf/db/json, which
	  * createZip appends to input directories that lack it.
	  */
	 private static String jsonPath;

	 public static String FILE_SEP = System.getProperty("file.separator");
	  
	 /**
	  * The helper is given 100 and 1 as its size and count, but m_logSize and m_numberOfLogFiles
	  * keep their default 0, so getLogfileSize returns 0 for objects built here.
	  */
	 public Chmdatautils(String localFileLocation) throws ChmdataException{
		 m_logfileLocation = localFileLocation;
		 new ChmdataHelper(m_logfileLocation, 100, 1); 
		 ChmdataHelper.validateDir(localFileLocation, 0, null);
		 ChmdataHelper.log(Level.FINEST,"logfile location is : "+ localFileLocation);
		 host = ChmdataHelper.getNodeName(); 
		 ChmdataHelper.log(Level.FINEST,"Host Name : "+ host);
		 jsonPath  = "crsdata"+FILE_SEP+host+FILE_SEP+"crf"+FILE_SEP+"db"+FILE_SEP+"json";
		 m_debugFlag = false;
	 }
	 
	 public Chmdatautils(String localFileLocation, boolean debugFlag) throws ChmdataException{
		 ChmdataHelper.validateDir(localFileLocation, 0, null);
		 m_logfileLocation = localFileLocation;
		 new ChmdataHelper(m_logfileLocation, 100, 1);
		 host = ChmdataHelper.getNodeName(); 
		 ChmdataHelper.log(Level.FINEST,"Host Name is : "+host);
		 jsonPath  = "crsdata"+FILE_SEP+host+FILE_SEP+"crf"+FILE_SEP+"db"+FILE_SEP+"json";
		 m_debugFlag = debugFlag;
	 }
	 public Chmdatautils(String localFileLocation,int LogSize,int logCount) throws ChmdataException{
		 ChmdataHelper.validateDir(localFileLocation, 0, null);
		 m_logfileLocation = localFileLocation;
		 m_logSize	= LogSize;
		 m_numberOfLogFiles = logCount;
		 new ChmdataHelper(m_logfileLocation, m_logSize, m_numberOfLogFiles);
		 host = ChmdataHelper.getNodeName();
		 ChmdataHelper.log(Level.FINEST,"Host Name is : "+host);
		 jsonPath  = "crsdata"+FILE_SEP+host+FILE_SEP+"crf"+FILE_SEP+"db"+FILE_SEP+"json";
		 m_debugFlag = false;
	 }
	 
	 /**
	  * Validation runs first, so when validateDir throws, the field and the helper keep their
	  * previous directory.
	  */
	 public void setLogfileLocation(String logfileLocation) throws ChmdataException{
		 ChmdataHelper.validateDir(logfileLocation, 0, null);
		 m_logfileLocation	= logfileLocation;
		 ChmdataHelper.setLogDir(m_logfileLocation);
	 }
	 
	 public void setLogfileSize(int inlogSize){
		 m_logSize	= inlogSize;
		 ChmdataHelper.setLogSize(m_logSize);
	 }
	 
	 public void setDebugFlag(boolean inDebugFlag){
		 m_debugFlag = inDebugFlag;
	 }
	 
	 public String getLogfileLocation() {
		if (m_logfileLocation != null){
			return m_logfileLocation;
		}
		return null;
	 }
	 
	 /**
	  * Both branches yield the field's value, so -1 is returned only when -1 was stored.
	  */
	 public int getLogfileSize (){
		 if(m_logSize!=-1)
			 return m_logSize;
		 return -1;
	 }
	 
	 public String getHostName(){
			return hostName;
	 }
	 
     public void sethostName(String h_name){
		 hostName = h_name;
     } 

	public String getCompleteReleaseVersion() {
		return m_completeReleaseVersion;
	}

	public void setFullVersion(String fullVersion) {
		this.m_fullReleaseVersion = fullVersion;
	} 

	/**
	 * Integer.parseInt throws NumberFormatException when no version text was set or the text is
	 * not a decimal integer.
	 */
	public int getFullVersion() {
		return Integer.parseInt(this.m_fullReleaseVersion);
	}
	 
	 public boolean getDebugFlag(){
		 return m_debugFlag;
	 }

     public String getHost(){
		 return host;
     } 
     
     /**
      * Returns only the flag stored by setLocaldumpPresencestatus; nothing here computes it.
      */
     public boolean isVersionBelow1910(){
		 return m_isLocaldumpPresent;
     } 
    
     public void setLocaldumpPresencestatus(boolean status){
    	 m_isLocaldumpPresent	= status;
     } 
	 
	 /**
	  * Collects the JSON dumps between startTime and endTime into outputLocation.
	  * @throws ChmdataException 
	  */
	 public void createZip(String jsonDirectory, String outputLocation, String startTime,String endTime,String version) throws ChmdataException{
		 
		long startTimeStamp =  0;
		long totalTime = 0;
		String localDumpPath = null;

		startTimeStamp = System.currentTimeMillis();
		// With jsonDirectory "/u01/base" on node n1 this gives "/u01/base/crsdata/n1/crf/db/json";
		// a directory string already containing the relative path is used unchanged.
		if (jsonDirectory.contains(jsonPath))
			localDumpPath = jsonDirectory; 
		else
			localDumpPath = jsonDirectory + FILE_SEP + jsonPath ; 
		this.m_completeReleaseVersion = version; 
		// Both directory checks run before the time strings are checked, so a bad directory is
		// reported first.
		ChmdataHelper.validateDir(localDumpPath, 1, m_fullReleaseVersion);
		ChmdataHelper.validateDir(localDumpPath, 0, m_fullReleaseVersion);
		ChmdataHelper.validateTime(startTime);
		ChmdataHelper.validateTime(endTime);
		// An explicit version goes to setVersionParam; otherwise the version is read from the dump
		// directory. Both calls receive this instance.
		if (version != null){
			ChmdataHelper.setVersionParam(localDumpPath, version, this);
		} else {
			ChmdataHelper.getVersionFromInputDir(localDumpPath, this); 
		}
		ChmdataHelper.log(Level.FINEST,"input Directory : "+ localDumpPath);
		ChmdataHelper.log(Level.FINEST,"output Directory : "+ outputLocation);
		ChmdataHelper.log(Level.FINEST,"start Time : "+startTime);
		ChmdataHelper.log(Level.FINEST,"end Time : "+endTime);
		ChmdataHelper.log(Level.FINEST,"release Version  : "+ m_completeReleaseVersion);
		// Only a positive comparison is rejected, so equal start and end times are accepted.
		int stsCmp = ChmdataTimestampParser.TsCompare(startTime, endTime);
		if (stsCmp > 0){
			ChmdataHelper.log(Level.FINEST,"start time should not ahead of End time");
			throw new ChmdataException("start time should not ahead of End time", new IllegalArgumentException());
		} else {
			ChmdataJSONFileParser chmdataJsonFileParser = new ChmdataJSONFileParser();
			chmdataJsonFileParser.chmDataZip(localDumpPath, outputLocation, startTime, endTime, this);
		}
		ChmdataHelper.log(Level.FINEST, "The required Files has been successfully copied to the " +
		outputLocation);
		totalTime = System.currentTimeMillis() - startTimeStamp;
		if (m_debugFlag) {
			ChmdataHelper.log(Level.FINEST, "createZip(): totalTime taken in msecs:" + totalTime);
		}
		// Reached only when no earlier step threw.
		ChmdataHelper.shutDown();
	 } 
	 
	 /**
	  * Looks at the file names in localChmLogDir and picks a conversion route from the kinds of
	  * file it sees.
	  */
	 public void processCHMLogs(String localChmLogDir) throws ChmdataException {
		 
		 int metaFileFound = 0;
		 int jsonLogFound = 0;
		 int logFound = 0; 
		 //Create FileNamePatterns
		 String chmLogRegex = "chmosdata(\\S+).log.gz$" ; 
		 
		 String metaRegex = "chmosmeta(\\S+).json$" ;
		 
		 String dumpRegex = "jsondump.l(\\S+)";
		  
		 Path dir = Paths.get(localChmLogDir); 
		 Pattern logPattern = Pattern.compile(chmLogRegex);
		 Pattern metaDataPattern = Pattern.compile(metaRegex);
		 Pattern jsondumpPattern = Pattern.compile(dumpRegex);
		 try
		 {
			 ChmdataHelper.validateDir(localChmLogDir, 1,null);
			 ChmdataHelper.validateDir(localChmLogDir, 0,null);
			 //list all the directory contents 
			 try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
			     for (Path file: stream) { 			   
				    // find() matches anywhere in the name, and the unescaped dots match any
				    // character, so "chmosdata_n1.log.gz" matches, as do longer names that contain
				    // such text.
				    Matcher logFilematch = logPattern.matcher(file.getFileName().toString());
				    Matcher metaFilematch = metaDataPattern.matcher(file.getFileName().toString());
				    Matcher dumpfilematch = jsondumpPattern.matcher(file.getFileName().toString());
				    if (logFilematch.find()) {
				    	logFound = 1;
				    }
				    // The scan stops at the first meta or jsondump name, so the result depends on
				    // listing order. A log file listed after a meta file is never seen, and a meta
				    // file seen first leaves jsonLogFound at 0, so no conversion runs.
				    if (metaFilematch.find()) {
				    	metaFileFound = 1;
				    	break;
				    }
				    if (dumpfilematch.find()) {
				    	jsonLogFound = 1;
				    	break;
				    }
			     } 
			 } 
			 // A jsondump file leads to readJsonLog and then covertJson. Log files with no meta
			 // file lead to covertJson alone. Anything else converts nothing.
			 if (jsonLogFound == 1) {
				 new ChmdataWriter().readJsonLog(localChmLogDir,this); 
			     this.covertJson(localChmLogDir);
			 }
			 else if (logFound == 1 && metaFileFound == 0) {
			     //Convert JSON
			     this.covertJson(localChmLogDir);
			 }
			         
			 //shutDown LogHandle 
			 ChmdataHelper.shutDown();
		 
		 } catch (Exception e) {
			 // Every exception, including validation failures, is rewrapped with only its message
			 // and the method name as prefix. On this path shutDown is skipped.
			 throw new ChmdataException("processCHMLogs()" + e.getMessage());			 
		 } 
	 }
	 /**
	  * Rewrites, in the same directory, every file whose name matches the chmosdata log pattern,
	  * after chmMetaDump has run once for the directory.
	  */
	 public void covertJson(String localChmdataLogDir) throws ChmdataException {
		   
		  String logFilePattern = "chmosdata(\\S+).log.gz$";
		  GZIPOutputStream gzOut = null;
		  BufferedReader bfIn = null ;
		  String tmpGzFilename = "convert.gz";
		  String jsonString = null;
		 
		  Path dir = Paths.get(localChmdataLogDir); 
		  Pattern logPattern = Pattern.compile(logFilePattern); 
		 
		  try
		  {
			  //Create an object of ChmJsonConvert
			  ChmJsonConvert chmJsonConvert = new ChmJsonConvert();
		      // Runs before any log is opened, so a failure here stops the method before any file
		      // is rewritten.
		      chmJsonConvert.chmMetaDump(localChmdataLogDir, "190000");
		      String outMsg = null;
		      try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
				      for (Path file: stream) {
					  Matcher m = logPattern.matcher(file.getFileName().toString());
					  if (m.find()) { 
						   //create gzInputStream to read gz file
						   bfIn = new BufferedReader(new InputStreamReader( new GZIPInputStream(new FileInputStream(localChmdataLogDir + FILE_SEP +
							file.getFileName().toString() ))));
						   //Create gzOutputStream object to write to the temp file 
						   gzOut = new GZIPOutputStream(new FileOutputStream( localChmdataLogDir + FILE_SEP + tmpGzFilename),true);
						   //Read each line  
						   while ( (jsonString = bfIn.readLine()) != null ) {
						       outMsg = chmJsonConvert.chmConvert(jsonString);
							   // getBytes uses the platform default charset, and a newline is
							   // added after each converted line because readLine strips it.
							   gzOut.write(outMsg.getBytes());
							   gzOut.write("\n".getBytes());
						   }// End of while
						   if (bfIn != null) {
						       bfIn.close();
						       bfIn = null;
						   }
						   if (gzOut != null) {
						       // finish writes the gzip trailer before the stream closes. Setting
						       // both streams to null keeps the finally block from closing them
						       // again.
						       gzOut.finish();
						       gzOut.close();
						       gzOut = null;
						   }
						   String fName = file.getFileName().toString();
						   //Rename the tmpGz File to actual gz Filename 
						   File orginalGzFile = new File(localChmdataLogDir + FILE_SEP + fName );
						   File tmpGzFile = new File(localChmdataLogDir + FILE_SEP + tmpGzFilename);
						   // Delete and rename results are only logged, not thrown; a temp file
						   // left by a failed rename is removed after the loop.
						   if (orginalGzFile.delete()) {
							   ChmdataHelper.log(Level.FINEST,"covertJson(): file"+ fName + " deleted");
						   }
						   if (tmpGzFile.renameTo(new File(localChmdataLogDir + FILE_SEP + fName))) {
							   ChmdataHelper.log(Level.FINEST,"covertJson(): file renamed");
						   }
					  }
				    }//End of dir For loop
				    //To Remove tmpGzFile
					File tmpGzFile = new File(localChmdataLogDir + FILE_SEP + tmpGzFilename);
					if (tmpGzFile.exists()) 
						if (tmpGzFile.delete())
							ChmdataHelper.log(Level.FINEST,"covertJson(): file"+ tmpGzFilename + " deleted");
		      }
		  } 
		  catch(Exception ex) {
		       throw new ChmdataException("covertJson()" + ex.getMessage());
		  }
		  finally {
		       // Closes streams left open when an exception interrupted a file partway through;
		       // close failures are logged so they do not replace the original exception.
		       try {
		           if (bfIn != null) bfIn.close();
		       } catch (Exception e) {
		           ChmdataHelper.log(Level.FINEST,"covertJson(): close failed " + e.getMessage());
		       }
		       try {
		           if (gzOut != null) gzOut.close();
		       } catch (Exception e) {
		           ChmdataHelper.log(Level.FINEST,"covertJson(): close failed " + e.getMessage());
		       }
		  }
	}
}
