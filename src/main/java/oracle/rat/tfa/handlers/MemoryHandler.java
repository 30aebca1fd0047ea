/*
 * Builds a single record of host memory and swap figures in kB, stored under the hostname. On
 * Solaris or SunOS it runs separate prtconf, pagesize, sar, swap -l and mdb pipelines and converts
 * their raw counts to kB. On any other OS it reads Mem, Cache and Swap lines from /proc/meminfo
 * and renames them to the record's keys. Both paths derive used_memory and swap_used. The record
 * then gets hostname, data type and timestamp, is indexed through TFADbUtlHelper.indexUniqueFields
 * without an isaMode check, and is fed to the in-memory cache. The status flags for metadataFlag
 * are set on entry and reset after the catch.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

public class MemoryHandler extends TFAQueryLucene implements TFAHandler {

    public static void execute(String metadataFlag){
    	// Marks this run as in progress; it is cleared after the catch at the end of the method.
    	Global.dbUtlHandlerHash.put(metadataFlag, "running");
    	try{
        String osName  = System.getProperty("os.name").toLowerCase();
        HashMap<String,String[]> memFS = new HashMap<String,String[]>();
        HashMap<String,String> memHash = new HashMap<String,String>();

        String timestamp = dateFormat.get().format(new Date());
        //structure for each resource: resName=>list of columns (HashMap)
        HashMap <String,HashMap<String,Object>> specificRes = new HashMap <String,HashMap<String,Object>>();

        HashMap<String,Object> mem;
        if (osName.contains("solaris") || osName.contains("sunos")) {
            // prtconf reports memory in megabytes, e.g. "Memory size: 16384 Megabytes", and the
            // third field is later multiplied by 1024, giving 16777216 kB.
            memFS.put("total_memory", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("prtconf") + " | " + HandlersUtil.getCommandLocation("grep") + " Memory | " + HandlersUtil.getCommandLocation("head") + " -1 | " + HandlersUtil.getCommandLocation("awk") + " 'BEGIN {FS=\" \"} {print $3}'"});
            // bc with scale=0 turns the page size in bytes into whole kB per page, e.g. 8192
            // becomes 8.
            memFS.put("pageSize", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("echo") + " \"scale=0; `" + HandlersUtil.getCommandLocation("pagesize") + "`/1024\" | " + HandlersUtil.getCommandLocation("bc") + " -l"});
            // The second column of the last sar -r line is a count of free pages, which is later
            // multiplied by the kB page size: 100000 pages at 8 kB gives 800000 kB.
            memFS.put("free_memory", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("sar") + " -r 1 1 | " + HandlersUtil.getCommandLocation("tail") + " -1 | " + HandlersUtil.getCommandLocation("awk") + " 'BEGIN {FS=\" \"} {print $2}'"});
            // swap -l reports sizes in 512-byte blocks; grep drops the header line containing
            // "blocks".
            memFS.put("swap_total", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("swap") + " -l | " + HandlersUtil.getCommandLocation("awk") + " '{ print $4 }' | " + HandlersUtil.getCommandLocation("grep") + " -v blocks"});
            memFS.put("swap_free", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("swap") + " -l | " + HandlersUtil.getCommandLocation("awk") + " '{ print $5 }' | " + HandlersUtil.getCommandLocation("grep") + " -v free"});
            // Takes the fourth field of the "Page cache" row from mdb ::memstat; its unit suffix,
            // if any, is handled below.
            memFS.put("cache_memory", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("echo") + " \"::memstat\" | " + HandlersUtil.getCommandLocation("mdb") + " -k | " + HandlersUtil.getCommandLocation("grep") + " 'Page cache' | " + HandlersUtil.getCommandLocation("awk") + " '{ print $4 }'"});
            mem = HandlersUtil.exec2Cmds(memFS, true);

            double cache_memory = 0.0;
            try {
                // Reads a number with optional decimals, then any suffix: M scales by 1024, G by
                // 1024*1024, and anything else is taken as kB. For example "1.5G" becomes 1572864
                // kB.
                Pattern regex = Pattern.compile("(\\d+(\\.\\d+)?)(.*)");
                //KB=1024B,MB=1024KB,GB=1024MB
                Matcher m = regex.matcher(((String) mem.get("cache_memory")).trim());
                if (m.find()) {
                    cache_memory = Double.parseDouble(m.group(1));

                    String sizeFormat = m.group(3).trim();
                    if (sizeFormat.equalsIgnoreCase("M"))
                        cache_memory *= 1024;
                    else if (sizeFormat.equalsIgnoreCase("G"))
                        cache_memory *= (1024 * 1024);
                }
            } catch (Exception cpe) {
                // A null or unparsable value leaves cache_memory at 0, so the key is always
                // present.
                cache_memory = 0;
            }
            // The cast drops any fraction, e.g. 1.7 becomes 1.
            mem.put("cache_memory", String.valueOf((long) cache_memory) + " kB");

            // These parses are not guarded, so non-numeric output throws NumberFormatException;
            // the outer catch logs it and no record is stored.
            long total_memory = Long.parseLong(((String) mem.get("total_memory")).trim()) * 1024;
            long page_size = Long.parseLong(((String) mem.get("pageSize")).trim());
            long free_memory = Long.parseLong(((String) mem.get("free_memory")).trim()) * (Long.parseLong(((String) mem.get("pageSize")).trim()));
            long used_memory = total_memory - free_memory;
            long swap_total = Long.parseLong(((String) mem.get("swap_total")).trim()) / 2;    //two blocks per kB
            long swap_free = Long.parseLong(((String) mem.get("swap_free")).trim()) / 2;      //two blocks per kB
            long swap_used = swap_total - swap_free;
            mem.put("total_memory", String.valueOf(total_memory) + " kB");
            mem.put("free_memory", String.valueOf(free_memory) + " kB");
            mem.put("used_memory", String.valueOf(used_memory) + " kB");
            mem.put("swap_total", String.valueOf(swap_total) + " kB");
            mem.put("swap_free", String.valueOf(swap_free) + " kB");
            mem.put("swap_used", String.valueOf(swap_used) + " kB");
            mem.put("pageSize", String.valueOf(page_size));

            //remove metrics not reqd
            mem.remove("pageSize");
        }
        else {
            // SwapCached is filtered out so the renaming below does not turn it into a second
            // cache entry.
            memFS.put("out",   new String[]{HandlersUtil.getCommandLocation("sh"),"-c",HandlersUtil.getCommandLocation("egrep") + " \"Mem|Cache|Swap\" /proc/meminfo | " + HandlersUtil.getCommandLocation("grep") + " -v SwapCached"});
            mem=HandlersUtil.exec2Cmds(memFS,true);
            // MemTotal and MemAvailable are renamed before the bare "Cached" replacement. Both
            // MemFree and MemAvailable map to free_memory, and in /proc/meminfo MemAvailable comes
            // after MemFree, so its value wins when the loop below overwrites the key.
            mem.put("out",((String)mem.get("out")).replaceAll("MemTotal","total_memory").replaceAll("MemFree","free_memory").replaceAll("MemAvailable","free_memory").replaceAll("Cached","cache_memory").replaceAll("SwapTotal","swap_total").replaceAll("SwapFree","swap_free"));
            for(String s:((String)mem.get("out")).split("\\r?\\n")) {
                String metric = "", value = "";
                // Matches lines such as "total_memory:  16318480 kB", which store total_memory as
                // "16318480 kB". Lines without a kB value are skipped.
                Pattern regex = Pattern.compile("([\\w|_]+):\\s+(\\d+)\\skB.*");
                Matcher m = regex.matcher(s);
                if (m.find()) {
                    String metricname = m.group(1);
                    String metricval = m.group(2);
                    mem.put(metricname, metricval + " kB");
                }
            }
            // Drops the raw meminfo text so only the parsed metrics remain.
            mem.remove("out");
            // used_memory = total_memory - free_memory, e.g. 16318480 - 9000000 = 7318480 kB. A
            // missing key throws and is handled by the outer catch.
            mem.put("used_memory",Long.toString(Long.parseLong(((String)mem.get("total_memory")).replaceAll(" kB",""))-Long.parseLong(((String)mem.get("free_memory")).replaceAll(" kB","")))+" kB");
            mem.put("swap_used",Long.toString(Long.parseLong(((String)mem.get("swap_total")).replaceAll(" kB",""))-Long.parseLong(((String)mem.get("swap_free")).replaceAll(" kB","")))+" kB");
        }
        mem.put("hostname", Global.myhostname);
        mem.put("data_type", "server_memory");
        mem.put("timestamp",timestamp);

        TFACLogger.handlerlogger.debug("MemoryHandler server_memory entry : "+mem.entrySet());
        List<String> insertList = new ArrayList<String>();
        insertList.add("timestamp");
        // timestamp is the only field named in insertList.
        TFADbUtlHelper.indexUniqueFields(mem, insertList, false, null, null);

        //prepare cacheblock to store values specific to each resource. This will be used for querying the cache.
        specificRes.put( Global.myhostname, mem );

        //FEED THE CACHE WITH VALUES FROM HASH
        TFAHandler.indexInMem("MemoryHandler",metadataFlag,specificRes);
    	}
    	catch(Exception e){
            // Exceptions with a null message are logged without a stack trace.
            if( e.getMessage()!=null ){
                TFACLogger.handlerlogger.error("Exception in MemoryHandler : "+e.getMessage());
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String errSt = errors.toString();
                TFACLogger.handlerlogger.debug("MemoryHandler stacktrace "+errSt);
            }
            else{
                TFACLogger.handlerlogger.error("Exception in MemoryHandler.");
            }
    	}
        //reset the multithreading flag
        Global.dbUtlCrsResourceHash.put(metadataFlag, "true");
        // Both flags are reset after the catch, so a failed run still releases them.
        Global.dbUtlHandlerHash.put(metadataFlag, "");
    }
}
