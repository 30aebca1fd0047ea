/*
 * Parses, validates, compares and formats timestamps of the form YYYY-MM-DD HH.mm.ss, and builds
 * hourly archive file names from them. Instances hold six numeric fields cut by position out of a
 * timestamp string. The static helpers either use SimpleDateFormat or pad the numbers to two
 * digits by hand. Failures are logged and then rethrown as ChmdataException.
 */
package oracle.chmdatautils.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChmdataTimestampParser {
  private static final Logger LOGGER = Logger.getLogger(ChmdataTimestampParser.class.getName());

  /**
   * Every field starts at 0, so a date-only timestamp leaves the hour, minute and second at 0.
   */
  public int YYYY=0,MM=0,DD=0,H_r=0,m_t=0,s_d=0;
  public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH.mm.ss" ;
 
  /**
   * Attaches ChmdataHelper's shared file handler, so this class logs into the same collection log
   * once that handler exists.
   */
  public ChmdataTimestampParser()
  {
    LOGGER.addHandler(ChmdataHelper.fileHandler);
    LOGGER.setLevel(Level.ALL);
  }
  
  /**
   * Reads each field from a fixed position: year 0-3, month 5-6, day 8-9, hour 11-12, minute
   * 14-15, second 17-18.
   */
  public ChmdataTimestampParser(String timestamp) throws ChmdataException
  {
    try
    {
      YYYY = Integer.parseInt(timestamp.substring(0,4));
      MM = Integer.parseInt(timestamp.substring(5,7));
      DD = Integer.parseInt(timestamp.substring(8,10));
      // The time fields are parsed only for lengths 11 to 19; a 10-character date or a string of
      // 20 or more characters keeps them at 0.
      if(timestamp.length() > 10 && timestamp.length() < 20) {
        H_r = Integer.parseInt(timestamp.substring(11,13));
        m_t = Integer.parseInt(timestamp.substring(14,16));
        s_d = Integer.parseInt(timestamp.substring(17,19));
      }
    }
    catch(NumberFormatException e)
    {
      LOGGER.log(Level.FINEST," TimestampParser failed to parse  "
                                                 + timestamp);
      throw new ChmdataException("chmdataTimestampparser() " + 
      e.getMessage(), new NumberFormatException());
    }
    
  }
  
  
  /**
   * Turns the dots into colons and keeps the first 19 characters, e.g. "HH.mm.ss" becomes
   * "HH:mm:ss"; the input needs at least 19 characters.
   */
  public static String setFormat(String Tt)
  {
    Tt = Tt.replace('.',':');
    return Tt.substring(0, 19);
  }
  
  /**
   * Returns 1 when tt1 is equal to or later than tt2, and -1 only when tt1 is strictly earlier.
   */
  public static int TsCompare(String tt1,
                              String tt2) throws ChmdataException
  {
     int status = 1; // tt1 >= tt2;
     Date tt1format = null;
     Date tt2format = null;
     SimpleDateFormat sdformat = new SimpleDateFormat(TIMESTAMP_FORMAT);
     try
     {
       tt1format = sdformat.parse(tt1);
       tt2format = sdformat.parse(tt2);  
     }
     catch(ParseException pe)
     {
       LOGGER.log(Level.FINEST,"TSCompare:"+pe.getMessage());
       throw new ChmdataException("TSCompate() " 
       + pe.getMessage());
     }
     if(tt1format.before(tt2format))
       status = -1; //tt1 < tt2
      
     return status;
  } 
  
  public static Date getDate(String timestamp)throws ChmdataException
  {
    Date dt = null;
    // parse(String) reads only the leading date and hour, so any minutes and seconds after them
    // are ignored, and the result is on the hour.
    SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH");
    try
     {
      dt = sdformat.parse(timestamp);
      
     }
     
     catch(ParseException pe)
     {
       LOGGER.log(Level.FINEST,"getDate:"+pe.getMessage());
       throw new ChmdataException("getDate()"  + pe.getMessage());
     }
     return dt;
     
  }
  
  //YYYY-MM-DD HH.mi.ss

  public static boolean validTimeFormat(String timestamp)throws ChmdataException
  {
    // Checks only the length, which must be at least 19, and the separator positions: the dashes
    // at 4 and 7 and the dots at 13 and 16; the digits are not checked.
    boolean yearFormat = true;
    int date = 0;
    int time = 0;
    if(timestamp==null)
    {
      return false;
    }
    try
    {
      if(timestamp.length() < 19)
        yearFormat=false;
      
      if((date = timestamp.indexOf('-')) != 4)
        yearFormat=false;
      
      if(timestamp.indexOf('-',date+1) != 7)
        yearFormat=false;
        
      if((time = timestamp.indexOf('.')) != 13)
        yearFormat=false;
        
      if(timestamp.indexOf('.',time+1) != 16) 
        yearFormat=false;  
    }
    catch (Exception e)
    {  
       LOGGER.log(Level.FINEST,"invalid time  format " + timestamp + "" +
                                e.getMessage());
       throw new ChmdataException("ValidTimeFormat() " + e.getMessage());        

    }
    return yearFormat;
  }

  
  /** pad leading zeros to do 2 digit for all fields
   * else do not do anything
   * 
   */
  
   //TODO need to change to Simple date format
   public static String setTimestampFormat(int YYYY, int MM,int DD,int hour, 
                                          int minute, int second) throws ChmdataException
  {
      // Pads month, day, hour, minute and second to two digits but leaves the year as given, e.g.
      // month 5, day 3, hour 7, minute 4, second 9 give "-05-03 07.04.09".
      String zero = "0";
      String Month = null,Day = null,Hour = null,min = null,sec = null;
      try
      { 
        if(MM < 10) {
          Month = zero + String.valueOf(MM);
        } else  Month = String.valueOf(MM);
           
       
        if(DD < 10) {
          Day = zero + String.valueOf(DD);
        } else  Day = String.valueOf(DD);
        
        if(hour < 10) {
           Hour = zero + String.valueOf(hour);
        } else Hour =  String.valueOf(hour);
      
        if(minute < 10) {
          min = zero + String.valueOf(minute);
        } else min = String.valueOf(minute);
       
        if(second < 10) {
          sec = zero + String.valueOf(second);
        } else sec = String.valueOf(second);
      }
      catch(NumberFormatException e)
      {
        LOGGER.log(Level.FINEST,"setTimestampFormat is failed "  + e.getMessage());
        throw new ChmdataException("setTimestampformat() " + e.getMessage(), new NumberFormatException());
      }
      return String.valueOf(YYYY) + "-" + Month + "-" + 
             Day + " " + Hour + "." + min +  "." +  sec;
  }
  
   /** pad leading zeros to do 2 digit for month ,day and Hour 
   * else do not do anything
   * 
   */
  public static String setZipFormatFileName(ChmdataTimestampParser dateparser) throws ChmdataException
  {
    // Builds "chmosdata_<node>_YYYY-MM-DD-HH00.log.gz" from the parser's fields, e.g. hour 7 gives
    // "0700"; minutes and seconds are not used.
    String zero = "0";
    String Month = null,Day = null,Hour = null;
    String hostname = null;
    try
    {        
     hostname = ChmdataHelper.getNodeName();
     if(dateparser.MM < 10) {
        Month = zero + String.valueOf(dateparser.MM);
      } else  Month = String.valueOf(dateparser.MM);
         
      
      if(dateparser.DD < 10) {
        Day = zero + String.valueOf(dateparser.DD);
      } else  Day = String.valueOf(dateparser.DD);
        
      if(dateparser.H_r < 10) {
           
        Hour = zero + String.valueOf(dateparser.H_r);
      } else Hour =  String.valueOf(dateparser.H_r);
    }
    catch(NumberFormatException e)
    {
      LOGGER.log(Level.SEVERE,e.getMessage());
      throw new ChmdataException("setZipFormatFilename() " + 
           e.getMessage(), new NumberFormatException());
    }
    return "chmosdata_" + hostname + "_" +  String.valueOf(dateparser.YYYY) + "-" + Month + "-" + 
      Day + "-" + Hour +"00"+ ".log.gz";
  }

  
  /**
   * Parses with TIMESTAMP_FORMAT and adds one hour through Calendar, so hour 23 rolls over into
   * the next day.
   */
  public static Date nextHour(String hour) throws ChmdataException
  {
      Date date = null;
      Calendar cl = Calendar.getInstance();
      SimpleDateFormat sdformat = new SimpleDateFormat(TIMESTAMP_FORMAT);
      
      //format and set the  begin time
      try
      {
        date = sdformat.parse(hour);
        cl.setTime(date);
        cl.add(Calendar.HOUR_OF_DAY,1);//increment by 1 hour
        date = cl.getTime();
      } 
      catch(ParseException pe)
      {
        LOGGER.log(Level.FINEST,"nextHour()" + pe.getMessage());
        throw new ChmdataException("nextHour() " + 
        pe.getMessage());
      }
      return date;
  }

 }
