/*
 * Reads configuration values held in four global maps (string, int, long and boolean) and prints
 * them as one line of key=value pairs, each ended by '!' and led by host=<hostname>. get resolves
 * a single key and printConfig builds the line for a regex search, the logger trace levels, one
 * key or a full dump, calling get for most values.
 */
package oracle.rat.tfa.util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;

public class ConfigManager
{
  /**
   * Looks in the string, int, long and boolean maps in that order, so a key present in more than
   * one map yields the string value first; it returns a marker string instead of null when nothing
   * matches.
   */
  public static String get(String key)
  {
    TFACLogger.logger.debug("Config print requested for " + key);
    if (Global.kvStr.containsKey(key))
    {
      return Global.kvStr.get(key);
    }
    else if (Global.kvInt.containsKey(key))
    {
      return String.valueOf(Global.kvInt.get(key));
    }
    else if (Global.kvLong.containsKey(key))
    {
      return String.valueOf(Global.kvLong.get(key));
    }
    else if (Global.kvBool.containsKey(key))
    {
      if (Global.kvBool.get(key))
      {
        return "ON";
      }
      else
      {
        return "OFF";
      }
    }
    else
    {
      // printConfig detects a missing key by searching for this marker text, so changing the
      // wording here breaks that check.
      return key + "=Config Parameter Not Found";
    }
  }

  // Print the requested configuration values
  public static void printConfig(PrintWriter out, String config,Boolean regexSearch)
  {
    // Add the host name
    String myhost = new Host().getHostname().trim();
    String jsonString = null;
    // regexSearch is unboxed here, so callers must pass a non-null Boolean.
    if (regexSearch)
    {
    	try
    	{
            // The host prefix is set before compiling, so an invalid pattern still prints
            // "host=<name>!" with no keys.
            jsonString = "host=" + myhost + '!';
            // The search term is wrapped in ".*" and matched case-insensitively, so "trace"
            // matches any key containing it, such as "TraceLevel" or "logTRACE".
            Pattern pattern = Pattern.compile(".*"+config+".*", Pattern.CASE_INSENSITIVE);
            List<String> keys = new ArrayList<>();
            // Keys are gathered map by map; a key stored in two maps is listed twice, and both
            // entries print the value get picks.
            for(String str : Global.kvBool.keySet())
                if(pattern.matcher(str).matches())
                    keys.add(str);
            for(String str : Global.kvInt.keySet())
                if(pattern.matcher(str).matches())
                    keys.add(str);
            for(String str : Global.kvLong.keySet())
                if(pattern.matcher(str).matches())
                    keys.add(str);
            for(String str : Global.kvStr.keySet())
                if(pattern.matcher(str).matches())
                    keys.add(str);
            TFACLogger.logger.debug("Matching keys with given regex : "+keys);
            for(String key:keys) {
                jsonString += key + "=" + get(key) + '!';
            }
    	}
    	catch (PatternSyntaxException e) {
    	    TFACLogger.logger.debug("PatternSyntaxException while compiling the given regular expression: " + e.getMessage());
    	}
    	catch (IllegalArgumentException e) {
    	    TFACLogger.logger.debug("IllegalArgumentException while trying to print the configuration " + e.getMessage());
    	}
    	catch (Exception e) {
    	    TFACLogger.logger.debug("Exception while trying to print the configuration " + e.getMessage());
    	}
	}
    else if (!regexSearch)
    {
      if (config.equalsIgnoreCase("traceLevel"))
      {
        jsonString = "host=" + myhost + '!';
        // Trace levels are the string entries whose keys end in "Logger"; collecting them into a
        // set leaves their print order unspecified.
        Set<String> loggers = Global.kvStr.keySet().stream().filter(k -> k.endsWith("Logger"))
        .collect(Collectors.toSet());
        if(loggers.isEmpty()) {
          // With no logger keys configured, a single INFO line stands in for every logger.
          jsonString += "All Log levels=" + "INFO" + '!'; //Default value of log level
        }
        else {
        for (String key : loggers)
        {
          if (Global.kvStr.containsKey(key) && (null != get(key))) {
            jsonString += key + '=' + get(key) + '!';
          }            
        }        
        }
        TFACLogger.logger.debug("tracelevel output: " + jsonString);
      }
      else if (!config.equalsIgnoreCase("all"))
      {  
        // Only unknown keys reach the switch, and its match is case-sensitive, unlike the
        // "traceLevel" and "all" checks above.
        if (get(config).contains("Config Parameter Not Found"))
        {
          switch(config)
          {
            // These two keys are answered from the repository manager when they are absent from
            // the maps.
            case ("repositorydir"):
              jsonString = "host=" + myhost + '!' + config + '='
                         + RepositoryManager.getInstance().getDirectory()
                         + '!';
            break;
            case ("reposizeMB"):
              jsonString = "host=" + myhost + '!' + config + '='
                         + RepositoryManager.getInstance().getMaxSizeMegabytes()
                         + '!';
            break;
            default:
              jsonString = "host=" + myhost + '!' + config + "=NOT_SET!";
          }
        }
        else
        {
          // This branch ends without a trailing '!', unlike every other branch.
          jsonString = "host=" + myhost + '!' + config + '=' + get(config);
          TFACLogger.logger.debug("output=" + jsonString);
        }
      }
      else
      {
        String tfaVersion = Properties.tfaVersion;
        // Keeps "1.x" for the old format, e.g. "1.8.0_292" gives "1.8", and otherwise the major
        // number, e.g. "17.0.1" gives "17".
        String javaVersion = System.getProperty("java.version");
        javaVersion = javaVersion.startsWith("1.")
                    ? javaVersion.substring(0, Math.min(3, javaVersion.length()))
                    : javaVersion.split("[.\\-+_]")[0];
        jsonString = "host=" + myhost + '!' + "tfaversion=" + tfaVersion
                   + '!' + "javaVersion=" + javaVersion + '!'
                   + "publicIp=" + Properties.publicIp + '!'
                   + "currentsizemegabytes=" 
                   + RepositoryManager.getInstance().getCurrentSizeMegabytes() + '!'
                   + "maxsizemegabytes=" 
                   + RepositoryManager.getInstance().getMaxSizeMegabytes() + '!';

        // The full dump lists fixed fields first, then booleans as ON/OFF, ints, longs and
        // strings.
        for (String key : Global.kvBool.keySet())
        {
          if (Global.kvBool.get(key))
          {
            jsonString += key + '=' + "ON" + '!';
          }
          else
          {
            jsonString += key + '=' + "OFF" + '!';
          }
        }
        for (String key : Global.kvInt.keySet())
        {
          jsonString += key + '=' + Global.kvInt.get(key) + '!';
        }
        for (String key : Global.kvLong.keySet())
        {
          jsonString += key + '=' + Global.kvLong.get(key) + '!';
        }
        for (String key : Global.kvStr.keySet())
        {
          // String entries that are empty or hold the literal text "null" are left out of the
          // dump.
          if (!Global.kvStr.get(key).isEmpty() && !Global.kvStr.get(key).equals("null"))
          {
            jsonString += key + '=' + Global.kvStr.get(key) + '!';
          }
        }   
      }
    }
    TFACLogger.logger.debug("Output : " + jsonString);
    // Every path sends exactly one line, even when the search failed or matched nothing.
    out.println(jsonString);
  }
}
