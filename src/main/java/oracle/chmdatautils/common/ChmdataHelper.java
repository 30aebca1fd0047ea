/*
 * Provides static helpers for the CHM data utility: a file logger opened on first use, host-name
 * lookup, directory and permission checks, date arithmetic, file copying, and finding the data
 * version and dump files in an input directory. Logging state lives in static fields, so the
 * public constructor or setLogDir must set the base log directory before the first getLogger or
 * log call opens the file. validateDir, validateTime, copyFiles and getVersionFromInputDir write
 * through the LOGGER field directly rather than through getLogger, so the logger must already be
 * open when they run. shutDown closes the file and clears that state, so a later getLogger reopens
 * it. Version discovery fills a Chmdatautils object with the full version and whether a localdump
 * header is present.
 */
package oracle.chmdatautils.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Vector;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

public class ChmdataHelper 
{
  /**
   * Shared by every static method; null until getLogger builds it and set back to null by
   * shutDown.
   */
  private static Logger LOGGER = null;
  public static Handler fileHandler = null;
  public static String FILE_SEP = File.separator;
  public static String RELEASE_VERSION_19 = "19.0.0.0.0";
  /**
   * Directory for the log file; it is read only when the private constructor opens the handler.
   */
  public static String baselogdir; 
  public static String LOCALDUMPFILE="localdump.hdr";
  private static int logSize;
  private static int numFiles;
  //constants
  private static final int RET_SUCC = 0;
  private static final int RET_FAIL = -1;
  @SuppressWarnings({"FieldCanBeLocal","UnusedDeclaration"})
  private static Formatter plainText = null;
  
  /**
   * Called only from getLogger. It opens a log file named after the short host name, so host
   * node1.example gives node1_chmdatautil_collection.log under baselogdir. It then attaches that
   * file to the named logger at level ALL.
   */
  private ChmdataHelper() throws ChmdataException 
  {
    String logFileName = getNodeName() +"_chmdatautil_collection.log";
    try 
    {                      
      LOGGER = Logger.getLogger(ChmdataHelper.class.getName());       
      // The true argument appends to an existing log instead of truncating it.
      fileHandler = new FileHandler(baselogdir + FILE_SEP +  logFileName,true);
      plainText = new SimpleFormatter();
      fileHandler.setFormatter(plainText);
     fileHandler.setLevel(Level.ALL);
     LOGGER.addHandler(fileHandler);
     LOGGER.setLevel(Level.ALL);
    
    } 
    catch(IOException e)
    {
      throw new ChmdataException("ChmdataHelper" +e.getMessage(), new IOException());
      
    }
    
  }   
  /**
   * Only records configuration in static fields; the log opens on the first getLogger call.
   */
  public  ChmdataHelper(String baselogdir, int logSize, int numFiles)
  {
    ChmdataHelper.baselogdir = baselogdir;
    ChmdataHelper.logSize    = logSize;
    ChmdataHelper.numFiles   = numFiles; 
  }
  
  /**
   * Logger.getLogger returns the same named logger each time, but a handler is added only while
   * LOGGER is null, which happens once per open and shutDown cycle.
   */
  public static Logger getLogger() throws ChmdataException
  {
    if (LOGGER == null)
      new ChmdataHelper();
    
    return LOGGER; 
  }
  
  public static void log(Level level, String message) throws ChmdataException
  {
    getLogger().log(level, message);
  }
  
  public static void shutDown()
  {
    if(fileHandler != null)
    {
      LOGGER.log(Level.FINEST, "Closing Log File");
      fileHandler.close(); 
      // Removing the handler from the shared named logger keeps a later reopen from adding a
      // second handler that would write every record twice.
      LOGGER.removeHandler(fileHandler);
    }
    fileHandler = null;
    LOGGER = null;
    plainText = null;
  }
  
  public static String getNodeName() throws ChmdataException
  {
     try
     {
       // Keeps the text before the first dot, so node1.example.com becomes node1; a name without
       // dots is returned whole.
       return (InetAddress.getLocalHost().getHostName()).split("\\.")[0];
     }
     
     catch(UnknownHostException e)
     {
        throw new ChmdataException(e.getMessage(), new UnknownHostException());
     }
  }
  
 
  /**
   * @param baselogdir 
   */
  public static void setLogDir(String baselogdir)
  {
    ChmdataHelper.baselogdir = baselogdir;
  }
  
  /**
   * @param logSize 
   */
  public static void setLogSize(int logSize)
  {
    ChmdataHelper.logSize = logSize;
  }
  
  /**
   * isDirectory is already false for a missing path, so the exists call adds no further condition.
   */
  public static boolean validDirectory(String folder)
  {
    File f = new File(folder);
    if(f.isDirectory())
      return f.exists();
    else
      return false;
  }
  
  public static boolean validPermissionread(String dirpath)
  {
    File file = new File(dirpath);
    return Files.isReadable(file.toPath());
  }
  
  public static boolean validPermissionwrite(String dirpath)
  {
    File file = new File(dirpath);
    return Files.isWritable(file.toPath());
  }
    
  /**
   * Parses a yyyy-MM-dd date, steps it back no_of_days calendar days, and wraps the reformatted
   * date in a ChmdataTimestampParser. Calendar carries the change across month and year ends, and
   * a negative count moves the date forward.
   */
  public static ChmdataTimestampParser calculateDiffDay(String fromDate,int no_of_days) throws ChmdataException
  {
    try
    {        
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
      java.util.Date day = dateFormat.parse(fromDate);
      Calendar cal = new GregorianCalendar();
      cal.setTime(day);
      cal.add(Calendar.DAY_OF_YEAR, -no_of_days);
      String formatted = dateFormat.format(cal.getTime());
      return new ChmdataTimestampParser(formatted);
     }
    
    catch(ParseException e)
    {
      LOGGER.log(Level.FINEST,e.getMessage());
      throw new ChmdataException(new ParseException("calculateDiffDay()" +e.getMessage(),e.getErrorOffset()));
    }    
  }
  
  /**
   * checkPermission selects the checks. A value of 1 requires a readable input directory and, when
   * a version is given, its marker file. A value of 0 requires a writable output directory. Any
   * other value checks only that the directory exists.
   */
  public static void validateDir(String inputpath,int checkPermission,String fullVersion) throws ChmdataException
  {
      boolean chmosmetafile=false;
      boolean localdumpfile=false;
      int majorVersion = 0;
      String Jsonfilename=null;
      String Localdumpfilename=null;
      if(fullVersion!=null)
      { 
        // The major version is the first two characters, so 19.0.0.0.0 gives 19 and 21.3.0.0.0
        // gives 21.
        majorVersion = Integer.parseInt(fullVersion.substring(0,2));
        Jsonfilename="chmosmeta_"+ fullVersion + ".json"; 
        Localdumpfilename=LOCALDUMPFILE;
      }
      if(inputpath==null)
      {
        throw new InvalidDirectoryException
        ("Directory can not be null");
      }
      if(!ChmdataHelper.validDirectory(inputpath))
      {
        LOGGER.log(Level.FINEST,"Directory" + inputpath + " does not Exist:");
        throw new InvalidDirectoryException
        ("Directory" + inputpath + " does not Exist:");
      } 
      if(checkPermission==1 && 
         !ChmdataHelper.validPermissionread(inputpath))
      {
        LOGGER.log(Level.FINEST,"No Read permission in input Diretory:");
        throw new InvalidPermissionException
        ("No read permissionin Input Diretory:");
      }
      if(checkPermission==0 && 
         !ChmdataHelper.validPermissionwrite(inputpath))
      {
        LOGGER.log(Level.FINEST,"No write permission output Diretory:");
        throw new InvalidPermissionException
        ("No write permission in output Diretory:"+inputpath);
      }
      // Marker files are checked only for input directories; output directories skip this block.
      if(fullVersion!=null && checkPermission==1)
      {
        File metafile = new File (inputpath + FILE_SEP + Jsonfilename);
        if (metafile.exists()) 
          chmosmetafile=true;
        File localdump = new File (inputpath + FILE_SEP + Localdumpfilename);
        if (localdump.exists())
          localdumpfile=true;
         
        // Release 19 data needs localdump.hdr, while later releases need
        // chmosmeta_<fullVersion>.json. Majors below 19 require neither file.
        if(majorVersion == 19 && localdumpfile==false)
        {
          LOGGER.log(Level.FINEST,"localdump.hdr file does not exit");
          throw new InvalidDirectoryException
          ("localdump.hdr file does not exit");
          
        }
        if( majorVersion > 19 && chmosmetafile==false)
        {
          LOGGER.log(Level.FINEST,"chmosmeta_*.json file does not exit");
          throw new InvalidDirectoryException
          ("chmosmeta_*.json file does not exit");
          
        }
      }
  }
  
 
  //validate timestamp format YYYY-MM-DD HH24.MI.SS
  public static void validateTime(String timestamp) throws ChmdataException
  {
    if(timestamp==null)
    {
      throw new InvalidDirectoryException
      ("Timestamp can not be null");
    }
    // Format rules live in ChmdataTimestampParser.validTimeFormat.
    if(!ChmdataTimestampParser.validTimeFormat(timestamp))
    {
      LOGGER.log(Level.FINEST,"Time format is not valid: " +timestamp);
      throw new InvalidTimeStampException
      ("Time format is not valid:" +timestamp + " Correct format is YYYY-MM-DD HH.mm.SS");
    }
  }
  
 //copy file files to directory
  public static int copyFiles(String origpath, String destpath,String filename) throws ChmdataException
  {
    // Any IOException is rethrown, so whenever the method returns normally the value is RET_SUCC
    // (0).
    int status = RET_FAIL;
    try
    {
      File copiedFile = new File(origpath + ChmdataHelper.FILE_SEP +filename);
      File newFile =new File(destpath + ChmdataHelper.FILE_SEP +filename);             
      // REPLACE_EXISTING overwrites a file of the same name in destpath instead of failing.
      Files.copy(copiedFile.toPath(),newFile.toPath(), 
      StandardCopyOption.REPLACE_EXISTING);
      
      status = RET_SUCC;
    }
    catch(IOException e)
    {      
      LOGGER.log(Level.FINEST,"copy Failed ..." +filename);
      throw new ChmdataException("copyFiles():"+e.getMessage());
    }
    return status;
  }
  
  /**
   * Takes the version from the first chmosmeta*.json file the directory stream yields. Failing
   * that, it uses release 19 if localdump.hdr exists, so the JSON file wins when both exist. With
   * neither file it throws. Every exception, that one included, is rewrapped as a ChmdataException
   * whose message starts with the method name.
   */
  public static void  getVersionFromInputDir(String inputdir,
                                             Chmdatautils obj)
                                             throws ChmdataException
  {
    boolean chmosmetavalid=false;
    boolean localdumpvalid=false;
    Path dir =  Paths.get(inputdir);
    String Regex = "chmosmeta(\\S+).json$";
    //chmosmeta_22.1.0.0.0.json
    DirectoryStream<Path> stream = null;
    Pattern pattern = Pattern.compile(Regex);
    try
    {
      stream = Files.newDirectoryStream(dir);
      // Directory stream order is unspecified, so with several chmosmeta files the one chosen is
      // not fixed.
      for (Path file : stream) 
      {
        if(pattern.matcher(file.getFileName().toString()).find())
        {
          chmosmetavalid = true;
          obj.setLocaldumpPresencestatus(false);  
          String name = file.getFileName().toString();
          // Strips the ten-character chmosmeta_ prefix and the five-character .json suffix, so
          // chmosmeta_22.1.0.0.0.json yields 22.1.0.0.0.
          obj.setFullVersion(name.substring(10,name.length()-5));
          break;
        }  
      }
      
      if(!chmosmetavalid)
      { 
        // Consulted only when no JSON file matched.
        if (new File (inputdir + FILE_SEP + ChmdataHelper.LOCALDUMPFILE).exists())
        {
          localdumpvalid  = true;
          obj.setLocaldumpPresencestatus(true);
          obj.setFullVersion(ChmdataHelper.RELEASE_VERSION_19);
        }
      }
      if(!localdumpvalid && !chmosmetavalid)
      {
        LOGGER.log(Level.FINEST,"localdump.hdr or chmosmeta_*.json file does not exit");
        throw new InvalidDirectoryException
        ("localdump.hdr or chmosmeta_*.json file does not exit");
      }  
    }    
    catch(Exception e)
    { 
      LOGGER.log(Level.FINEST,"getVersionFromInputDir"+e.getMessage());       
      throw new ChmdataException("getVersionFromInputDir"+e.getMessage());
    }
    finally
    {
      if (stream != null)
        try {
          stream.close();
        } catch (IOException e) {
          LOGGER.log(Level.FINEST,"getVersionFromInputDir"+e.getMessage()); 
          throw new ChmdataException("getVersionFromInputDir"+e.getMessage());
        }
    }
  }
  
  /**
   * Returns the jsondump.l* files of Logdir as File objects, sorted by name and then rotated so
   * the last name comes first.
   */
  public static File[] listFilesFromDir(String Logdir) throws ChmdataException
  {
    int i;
    DirectoryStream<Path> stream = null;
    Vector <String> jsonfiles = new Vector<String>();
    File[] filelist ;
    String Regex = "jsondump.l(\\S+)";
    Pattern pattern = Pattern.compile(Regex);
    Path dir = Paths.get(Logdir);
    try 
    {
      stream = Files.newDirectoryStream(dir);      
      for (Path file : stream) 
      {
          
         // find matches anywhere in the name, and the unescaped dot matches any character.
         if(pattern.matcher(file.getFileName().toString()).find())
         {           
           jsonfiles.add(file.getFileName().toString());
         }   
      }  
      // After sorting, the last element moves to index 0, so sorted names A, B, C become C, A, B.
      Collections.sort(jsonfiles);
      // localdumpfile should come first
      jsonfiles.add(0, jsonfiles.remove(jsonfiles.size()-1));
      filelist = new File[jsonfiles.size()];
      for (i = 0; i < jsonfiles.size(); i++) {             
        filelist[i]= new File(Logdir + FILE_SEP + jsonfiles.elementAt(i));
      }         
      
      return filelist;    
    }
    catch(Exception e)
    { 
      throw new ChmdataException("listFilesFromDir()"+e.getMessage());
    }
    finally
    {
      if (stream != null)
        try {
          stream.close();
        } catch (IOException e) {
          throw new ChmdataException("listFilesFromDir()"+e.getMessage());
        }
    }
           
  }
  
  /**
   * Scans the file in 100-character chunks for a HOSTNAME key followed by a SUMMARY key, and
   * returns the text between them. It returns null if no chunk holds both markers.
   */
  public static String getHostNameFromLog(File filename) throws ChmdataException
  {
    BufferedReader reader = null;
    String line = null;
    String HostName = null;
    int last_location;
    int last_location_2;
    try
    {
      int count = 100;// read in chunks of 100 chars
      char[] buffer = new char[count];
      try
      {
        reader = new BufferedReader(new FileReader(filename));
        int charsRead;
        while ((charsRead = reader.read(buffer, 0, count)) != -1) 
        {   
          line = new String(buffer, 0, charsRead);
          if(line != null)
          {
            // lastIndexOf picks the last HOSTNAME key in the chunk. 12 is the length of the
            // "HOSTNAME":" marker, so the value starts right after it.
            last_location = line.lastIndexOf("\"HOSTNAME\":\"");
            last_location_2 = line.indexOf("\",\"SUMMARY\"", last_location + 12);
            try
            {
              // When a chunk lacks either marker, readLine consumes the rest of the current line,
              // so the next chunk starts on the following line.
              if(last_location == -1 || (last_location_2 == -1))
                line=reader.readLine();            
              else
              {
                // A chunk containing "HOSTNAME":"node1","SUMMARY" yields node1.
                HostName = line.substring(last_location+12,last_location_2);
                break;
              }
            }
            catch(IOException e)
            {
              line=reader.readLine();            
            }
          }
        }
      }
      finally
      {
        // The close runs whether the scan broke out early or threw.
        if (reader != null)
          reader.close();
      }
    }
    catch(IOException e)
    {
      /*file reading error*/
      throw new ChmdataException("getHostNameFromLog" + e.getMessage());
    }
    return HostName;
  }

  /*
   * sets fullversion and sets localdump presence to true if
   * version is 19.xxx or earlier, otherwise false for future JSON;
   * the major version decides, as 19.10 strips to more digits than 20.1
   * */
  public static void setVersionParam(String srcpath,String fullversion,Chmdatautils obj) throws ChmdataException
  {
    // A null version leaves obj unchanged.
    if (fullversion != null)
    {
      try
      {
         // Stores the version without dots, so 19.0.0.0.0 becomes 190000 and 21.3.0.0.0 becomes
         // 213000.
         obj.setFullVersion(fullversion.replaceAll("\\.","")); 
         // The decision uses the numeric major before the first dot, not the stripped string; a
         // major of 19 or lower means a localdump header is expected.
         if(Integer.parseInt(fullversion.split("\\.")[0]) <= 19)
           obj.setLocaldumpPresencestatus(true);
         else
           obj.setLocaldumpPresencestatus(false);
        
      }
      catch (Exception e)
      {
        log(Level.FINEST,"wrong version("
        +fullversion+")provided"); 
        log(Level.FINEST,"going to check from input directory");
        // A parse failure falls back to the marker files in srcpath. When one is found, the value
        // read from it replaces the stripped version stored above.
        getVersionFromInputDir(srcpath,obj);
      }
    }
   }
  
}
