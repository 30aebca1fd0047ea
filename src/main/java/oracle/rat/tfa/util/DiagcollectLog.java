/*
 * Writes timestamped lines to the log files of a diagcollect run. An instance combines the
 * repository directory, a log directory, a run id and a host name into the paths of a detailed log
 * and a console log, and writeLog appends to them. The static startLog instead overwrites a single
 * file with its first line.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import oracle.rat.tfa.RepositoryManager;

public class DiagcollectLog {
	
	/**
	 * This is read when each object is created, so the repository directory must be known by then.
	 */
	String repo = RepositoryManager.getInstance().getDirectory() + File.separator;
	String replacedHostname = "";
	String logid="";
	String consoleLog ="";
	String diagLog = "";
	
	public DiagcollectLog(){}

	public DiagcollectLog(String dcLogDir,String logid,String hostname) {
		// The host name passes through StringUtil.getReplacementFor before it is used in file
		// names. For example, dcLogDir "logs" and logid "42" give
		// <repo>/logs/diagcollect_42_<host>.log and the matching diagcollect_console_ file.
		replacedHostname = StringUtil.getReplacementFor(hostname);
		this.logid=logid;
		consoleLog = repo+dcLogDir+File.separator+"diagcollect_console_"+this.logid+"_"+replacedHostname+".log";
		diagLog = repo+dcLogDir+File.separator+"diagcollect_"+logid+"_"+replacedHostname+".log";
	}
	
	public String getConsoleLog() {
		return consoleLog;
	}
	
	public String getDiagLog() {
		return diagLog;
	}
	
	public static void startLog(String data,String file){
		String logFile = "";
		FileOutputStream out = null;
		try {			
			// When no file is given, the path comes from the diagcollectFile property.
			if(file!=null)
				logFile = file;
			else
				logFile = Properties.getInstance().diagcollectFile;
			
			String nl = System.getProperty("line.separator");
	    	// Timestamps use Properties.timezone when it is set, otherwise the JVM default zone.
	    	DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
	    	String timezone = Properties.timezone;
	        if (timezone != null)
	        {
	          df.setTimeZone(TimeZone.getTimeZone(timezone));
	        }
    		Date date = new Date();
    		// No append now
				out = new FileOutputStream(logFile, false);
				out.write((df.format(date) + " : " + data + nl).getBytes());
   
		}catch (Exception e) {
         	TFACLogger.logger.error("Exception in starting log for new diagcollection run "+ e.getMessage());
        }
		finally {
          try
          {
            if(null != out)
            {
              out.close();
            }
          }
          catch (IOException e)
          {
            TFACLogger.logger.error("DiagcollectLog : Exception in startLog while closing resources: " + e.getMessage());
          }
        }
	}
	
	/**
	 * The second argument is ignored; the line always goes to both logs.
	 */
	public void writeLog(String data,String string) {
		writeLog(data,true);
	}
	
	public void writeLog(String data,Boolean bConsole) {
		String[] files = new String[2];
        FileOutputStream out = null;
			try{
				// The detailed log is always written, while the console slot stays null unless
				// bConsole is true and is skipped when null. Each file is opened for append and
				// closed before the next, and a failure on the first file skips the second.
				files[0] = diagLog;
				if(bConsole)
					files[1] = consoleLog;
				
			    for(String file:files)
			    {
			        if (file != null)
			        {
			        	String nl = System.getProperty("line.separator");
			        	DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
			        	String timezone = Properties.timezone;
			            if (timezone != null)
			            {
			              df.setTimeZone(TimeZone.getTimeZone(timezone));
			            }
		        		Date date = new Date();
		        		out = new FileOutputStream(file, true);
		        		out.write((df.format(date) + " : " + data + nl).getBytes());
		        		out.close();
		        		out = null;
			        }
			    }
		    }
			catch (Exception e)
			{
			    TFACLogger.logger.error("DiagcollectLog : Exception in writeLog: " + e.getMessage());	 
			}
	        finally 
	        {
	          try
	          {
	            if(null != out)
	            {
	              out.close();
	            }
	          }
	          catch (IOException e)
	          {
	            TFACLogger.logger.error("DiagcollectLog : Exception in writeLog while closing resources: " + e.getMessage());
	          }
	        }
	}
}
