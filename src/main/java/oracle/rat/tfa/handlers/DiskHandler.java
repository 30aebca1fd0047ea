/*
 * Collects per-filesystem disk usage for the local host and feeds it into the in-memory cache and,
 * when ISA mode is enabled, the indexer. execute lists the mount points of ext3, ext4, btrfs and
 * xfs filesystems and runs df for each through HandlersUtil.exec2Cmds. It parses the output lines
 * into one shared row map stamped with host, data type and a single timestamp. Each parsed row is
 * indexed and copied into a cache block keyed by host and mount point, and that block is handed to
 * TFAHandler.indexInMem after all rows.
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

import oracle.rat.tfa.TFADbUtlIndexer;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.TFACLogger;

public class DiskHandler extends TFAQueryLucene implements TFAHandler{

    public static void execute(String metadataFlag)
    {
    	Global.dbUtlHandlerHash.put(metadataFlag, "running");
    	try{
        String osName  = System.getProperty("os.name").toLowerCase();
        HashMap<String,String[]> diskFS = new HashMap<String,String[]>();
        HashMap<String,String> diskHash = new HashMap<String,String>();

        HashMap<String,Object> disk       = null;
        HashMap eachDis = new HashMap();
        HashMap<String,Object> eachDiskHash = new HashMap<String,Object>();
        // Formatted once, so every row written in this run carries the same timestamp.
        String timestamp = dateFormat.get().format(new Date());
        HashMap <String,HashMap<String,Object>> discoveredResList = new HashMap<String, HashMap<String,Object>>();
        //structure for each resource: resName=>list of columns (HashMap)
        HashMap <String,HashMap<String,Object>> specificRes = new HashMap <String,HashMap<String,Object>>();

        // The third space-separated field of mount output is the mount point, so this yields one
        // mount point per line.
        diskFS.put("disk",   new String[]{HandlersUtil.getCommandLocation("sh"),"-c",HandlersUtil.getCommandLocation("mount") + " -t ext3,ext4,btrfs,xfs | "+ HandlersUtil.getCommandLocation("cut") +" -d ' ' -f3"});
        disk=HandlersUtil.exec2Cmds(diskFS,true);
        disk.put("hostname", Global.myhostname);
        disk.put("data_type", "server_disk");
        disk.put("timestamp",timestamp);
        // The split also swallows leading whitespace after each newline, so blank lines vanish:
        // "/\n\n/u01" gives "/" and "/u01".
        for(String one:((String)disk.get("disk")).split("\\r?\\n\\s*")) {
            if (osName.contains("solaris") || osName.contains("sunos")) {
                String[] solarisCmd = new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("timeout") + " 1 " + HandlersUtil.getCommandLocation("df") + " -h | " + HandlersUtil.getCommandLocation("grep") + " -iv filesystem"};
                eachDis.put("disk", solarisCmd);
            }
            else if(osName.contains("aix")){
                eachDis.put("disk", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("timeout") + " 1 " + HandlersUtil.getCommandLocation("df") + " -Pg | " + HandlersUtil.getCommandLocation("grep") + " -iv filesystem"});

            }
            else if(osName.contains("linux")){
                // Only the Linux branch runs df on this one mount point. Any single quote in it is
                // closed, escaped and reopened for sh, so /a'b becomes '/a'\''b'. grep -iv
                // filesystem drops the df header line.
                eachDis.put("disk", new String[]{HandlersUtil.getCommandLocation("sh"), "-c", HandlersUtil.getCommandLocation("timeout") + " 1 " + HandlersUtil.getCommandLocation("df") + " -PH '" + one.replace("'", "'\\''") + "' | " + HandlersUtil.getCommandLocation("grep") + " -iv filesystem"});
            }

            else {
                eachDis.put("count", HandlersUtil.getCommandLocation("echo") + " -1");
            }
            eachDiskHash=HandlersUtil.exec2Cmds(eachDis,true);
            for(String s:((String)eachDiskHash.get("disk")).split("\\r?\\n\\s*")) {
                String fs = "", size = "", used = "", avail = "", used_pct = "", mounted = "";
                // Five lazy fields split on whitespace and a greedy last group keep a mount point
                // with spaces whole: "/dev/sda1 50G 20G 30G 40% /u01" gives filesystem /dev/sda1,
                // size 50G, used 20G, available 30G, used_percent 40% and mountpoint /u01.
                Pattern regex = Pattern.compile("(.*?)\\s+(.*?)\\s+(.*?)\\s+(.*?)\\s+(.*?)\\s+(.*)");
                Matcher m = regex.matcher(s);
                if (m.find()) {
                    // disk is one map reused for every row, so these fields are overwritten each
                    // time and the cache keeps a copy per host and mount point; a repeated mount
                    // point replaces the earlier copy.
                    disk.put("filesystem", m.group(1));
                    disk.put("size", m.group(2));
                    disk.put("used", m.group(3));
                    disk.put("available", m.group(4));
                    disk.put("used_percent", m.group(5));
                    disk.put("mountpoint", m.group(6));
                    // The raw mount output is removed so it is not indexed or cached with the row.
                    disk.remove("disk");
                    TFACLogger.handlerlogger.debug("DiskHandler server_disk entry : "+disk.entrySet());
                    List<String> insertList = new ArrayList<String>();
                    insertList.add("timestamp");

                    // discoveredResList is passed to every indexFields call and then to
                    // purgeDeletedResources after the loop.
                    if(Global.kvStr.get("isaMode").equalsIgnoreCase("enabled"))
                        TFADbUtlIndexer.indexFields(disk, true, insertList,true,true, discoveredResList);

                    //prepare cacheblock to store values specific to each resource. This will be used for querying the cache.
                    specificRes.put( Global.myhostname+"|"+(String)disk.get("mountpoint"), new HashMap (disk));
                }

            }
        }
        //FEED THE CACHE WITH VALUES FROM HASH
        TFAHandler.indexInMem("DiskHandler",metadataFlag,specificRes);
        if(Global.kvStr.get("isaMode").equalsIgnoreCase("enabled")){
            //Purge deleted resources from cache block as well as metadata
            if(TFADbUtlIndexer.purgeDeletedResources(discoveredResList))
                TFACLogger.isalogger.debug("DiskHandler, purgeDeletedResources() succeeded.");
            else
                TFACLogger.isalogger.error("DiskHandler, purgeDeletedResources() failed. discoveredResList keys : "+discoveredResList.keySet());
        }

    	}
    	catch(Exception e){
            // Only the message and, at debug level, the stack trace are logged; the exception is
            // not rethrown, so the flag resets below still run.
            if( e.getMessage()!=null ){
                TFACLogger.handlerlogger.error("Exception in DiskHandler : "+e.getMessage());
                StringWriter errors = new StringWriter();
                e.printStackTrace(new PrintWriter(errors));
                String errSt = errors.toString();
                TFACLogger.handlerlogger.debug("DiskHandler stacktrace "+errSt);
            }
            else{
                TFACLogger.handlerlogger.error("Exception in DiskHandler.");
            }
    	}
        //reset the multithreading flag
        Global.dbUtlCrsResourceHash.put(metadataFlag, "true");
        // Written after the catch so both flags are reset on success and on failure; the running
        // mark set on entry is cleared here.
        Global.dbUtlHandlerHash.put(metadataFlag, "");
    }
}
