/*
 * Builds the tnt.prop configuration in extDir/tnt/conf. It copies a template with its placeholders
 * filled in, then appends numbered fileset sections for the log files the collector knows about.
 * Log locations come from a search index when Global.indexInventory is set; otherwise they come
 * from a scan of every FileEntity in the embedded database. Each log found gets a section under
 * its own type key and a second copy under the shared all key. A per-type counter and one global
 * counter number these sections. All writing goes to a staging file that is renamed over tnt.prop
 * in the outer finally block.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexUtils;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.TimeZoneUtil;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.util.ValidateType;

/**
 * Has one static builder and a command-line main and keeps no state between calls, so every run
 * rebuilds the whole file from scratch.
 */
public class TFACreateTNTProperty {

    /**
     * Writes in a fixed order: template lines, all.title, the per-log sections, then the osw and
     * oswslabinfo sections. IOExceptions are logged here rather than thrown, so callers learn of
     * failure only from the log and from tnt.prop staying unchanged.
     */
    static public void createPropertyFile() {

        String tnt_home = Properties.extDir + File.separator+"tnt";
        // The target, the template and the staging file all sit in extDir/tnt/conf: tnt.prop is
        // written, tnt.prop.tmpl is read and tnt.prop.tmp is the staging file.
        String tntPropFile = tnt_home + File.separator +"conf"+ File.separator + "tnt.prop";
        String tntTmplFile;
        String tntWriteFile;
        // Trimmed because the host name becomes a path segment in the fallback tool directory
        // built further down.
        String host    = new Host().getHostname().trim();
        // An empty string means no timezone lines are written for the per-log filesets, while the
        // osw sections write one regardless.
        String timezone = Properties.timezone;

        BufferedWriter outTntPropFile = null;
        BufferedReader inTntPropFile = null;
        tntTmplFile = tnt_home + File.separator +"conf"+ File.separator + "tnt.prop.tmpl";
        tntWriteFile = tnt_home + File.separator +"conf"+ File.separator + "tnt.prop.tmp";
        String jline = null;
        String tmpLine = null;
        // JAVA_HOME is read from the tfa properties file, not from the environment, and builds the
        // executable path that replaces %JAVAEXE% in the template.
        String java_home = Utilities.getpropertyValue("JAVA_HOME",Properties.tfaPropertiesFile);
        String java_opts = "java";

        // Windows needs the .exe suffix; elsewhere the path is JAVA_HOME/bin/java.
        if(Properties.isWindows()){
            java_opts = java_home+ File.separator+"bin"+File.separator+"java.exe";
        } else {
            java_opts = java_home+ File.separator+"bin"+File.separator+"java";
        }

        // Becomes true only after the last section is written; the outer finally block checks it
        // before installing the staging file.
        boolean completed = false;
        try{

            File tempTmplFile = new File(tntTmplFile);

            // Opened before the template check, so the staging file exists even with no template;
            // it then holds only the generated entries. FileWriter truncates any tnt.prop.tmp left
            // by an earlier run.
            outTntPropFile = new BufferedWriter(new FileWriter(tntWriteFile));
            if(tempTmplFile.exists()) {
                inTntPropFile = new BufferedReader(new FileReader(tntTmplFile));

                while ((jline = inTntPropFile.readLine()) != null) {
                    // On Windows every colon on the classpath line becomes a semicolon, the
                    // separator the Windows JVM expects between classpath entries.
                    if(Properties.isWindows() && jline.contains("tnt.script.classpath=")){
                        jline = jline.replaceAll(":", ";");
                    }
                    // String.replace substitutes literally, so paths with backslashes need no
                    // regex escaping; for example %TNT_HOME%/lib becomes extDir/tnt/lib.
                    tmpLine = jline.replace("%TNT_HOME%",tnt_home).replace("%JAVAEXE%",java_opts);
                    outTntPropFile.write(tmpLine+"\n");
                }
            }

            // Per-type counters keyed by type name. A missing key means that type's title line has
            // not been written yet, so each containsKey check below writes the title once and
            // starts the counter at 0.
            HashMap<String, Integer> filetable = new HashMap<String, Integer>();
            String logdir = "";
            String oswtopdir = "";
            String oswslabdir = "";
            // Only the first three lowercase letters are used, giving the key prefix all, so every
            // log also appears as all.N.
            String fullLogtitle = "All Logs";
            // The global index for the all sections is shared by every log type and incremented
            // after each log, so all.N runs 1, 2, 3 across types.
            int fullCount = 1;

            outTntPropFile.write("all.title=Analysis of Alert,System Logs\n");

            // Index path: each log kind is found with a JSON query to the searcher, counting hits
            // first and fetching and parsing results only when there are some.
            if (Global.indexInventory) {
                TFACLogger.logger.info("TFACreateTNTProperty: indexInventory set to TRUE ");
                String indexDir = Properties.outputDir + File.separator + "index_metadata";
                TFAIndexSearcher searcher = new TFAIndexSearcher(Properties.getTFAHome(), indexDir);
                String exaSlabQSting = "";
                String jsonQString = "";
                //for oswslabinfo
                jsonQString = "{\"data_type\": \"file\",\"source_path\": \"oswslabinfo\"}";
                TFACLogger.logger.info("TFACreateTNTProperty: jsonQString: "+jsonQString);

                int hits = searcher.getSearchHits(jsonQString);
                TFACLogger.logger.info("TFACreateTNTProperty: hits: "+hits);
                if(hits > 0){
                    List<HashMap<String, String>> inventory =  TFAIndexUtils.parseJSONToHash(searcher.search(jsonQString));
                    // Every hit overwrites oswslabdir, so with several matches the parent
                    // directory of the last one wins.
                    for(int i=0;i<inventory.size();i++) {
                        oswslabdir = new File((inventory.get(i)).get("source_path").trim()).getParent().toString();
                    }
                } else { // may be Exadata
                    // With no oswslabinfo hit, the same lookup is retried under the
                    // Slabinfo.ExaWatcher name, keeping the last-match rule.
                    exaSlabQSting = "{\"data_type\": \"file\",\"source_path\": \"Slabinfo.ExaWatcher\"}";
                    TFACLogger.logger.info("TFACreateTNTProperty: jsonQString: "+exaSlabQSting);

                    hits = searcher.getSearchHits(exaSlabQSting);
                    TFACLogger.logger.info("TFACreateTNTProperty: hits: " + hits);
                    if(hits > 0){
                        List<HashMap<String, String>> inventory =  TFAIndexUtils.parseJSONToHash(searcher.search(exaSlabQSting));
                        for(int i=0;i<inventory.size();i++) {
                            oswslabdir = new File((inventory.get(i)).get("source_path").trim()).getParent().toString();
                        }
                    }
                }

                //for oswtop
                jsonQString = "{\"data_type\": \"file\",\"source_path\": \"oswtop\"}";
                TFACLogger.logger.info("TFACreateTNTProperty: jsonQString: "+jsonQString);
                hits = searcher.getSearchHits(jsonQString);
                TFACLogger.logger.info("TFACreateTNTProperty: hits: "+hits);
                if(hits > 0){
                    List<HashMap<String, String>> inventory =  TFAIndexUtils.parseJSONToHash(searcher.search(jsonQString));
                    for(int i=0;i<inventory.size();i++) {
                        oswtopdir = new File((inventory.get(i)).get("source_path").trim()).getParent().toString();
                    }
                } else { // may be Exadata
                    String exaTopQSting = "{\"data_type\": \"file\",\"source_path\": \"Top.ExaWatcher\"}";
                    TFACLogger.logger.info("TFACreateTNTProperty: jsonQString: "+exaTopQSting);
                    hits = searcher.getSearchHits(exaTopQSting);
                    TFACLogger.logger.info("TFACreateTNTProperty: hits: " + hits);
                    if(hits > 0){
                        List<HashMap<String, String>> inventory =  TFAIndexUtils.parseJSONToHash(searcher.search(exaTopQSting));
                        for(int i=0;i<inventory.size();i++) {
                            oswtopdir = new File((inventory.get(i)).get("source_path").trim()).getParent().toString();
                        }
                    }
                }
                //for System Messages Log
                jsonQString = "{\"data_type\": \"file\",\"file_type\": \"System Messages Log\"}";
                TFACLogger.logger.info("TFACreateTNTProperty: jsonQString: "+jsonQString);
                hits = searcher.getSearchHits(jsonQString);
                TFACLogger.logger.info("TFACreateTNTProperty: hits: "+hits);
                if(hits > 0){
                    // One system messages log feeds two sections, os and acfs, read with different
                    // parsers, plus one all entry.
                    String filetype = "OS", filetypeACFS = "ACFS";
                    if (!filetable.containsKey(filetype)) {
                        filetable.put(filetype, 0);
                        outTntPropFile.write(filetype.toLowerCase() + ".title=System Messages Log\n");
                    }
                    if (!filetable.containsKey(filetypeACFS)) {
                        filetable.put(filetypeACFS, 0);
                        outTntPropFile.write(filetypeACFS.toLowerCase() + ".title=ACFS Messages Log\n");
                    }

                    List<HashMap<String, String>> inventory =  TFAIndexUtils.parseJSONToHash(searcher.search(jsonQString));
                    for(int i=0;i<inventory.size();i++) {
                        // Both counters rise together from 0, so the count taken from OS also
                        // numbers the ACFS keys. No earlier section touches fullCount, so the
                        // first hit writes os.1.*, acfs.1.* and all.1.*.
                        filetable.put(filetype, filetable.get(filetype) + 1);
                        filetable.put(filetypeACFS, filetable.get(filetypeACFS) + 1);
                        int count = filetable.get(filetype);
                        // fileset.dir is the parent of source_path, and fileset.filename is
                        // source_file; both values are trimmed.
                        logdir = new File((inventory.get(i)).get("source_path").trim()).getParent().toString();

                        outTntPropFile.write(filetype.toLowerCase() + "." + count + ".fileset.dir=" + logdir + "\n");
                        outTntPropFile.write(filetype.toLowerCase() + "." + count + ".fileset.filename=" + (inventory.get(i)).get("source_file").trim() + "\n");
                        outTntPropFile.write(filetype.toLowerCase() + "." + count + ".fileset.type=oracle.rat.tfa.tnt.parsers.UnixSystemLogParser\n");
                        if (!timezone.equals(""))
                            outTntPropFile.write(filetype.toLowerCase() + "." + count + ".fileset.timezone=" + timezone + "\n");

                        //ACFS
                        outTntPropFile.write(filetypeACFS.toLowerCase() + "." + count + ".fileset.dir=" + logdir + "\n");
                        outTntPropFile.write(filetypeACFS.toLowerCase() + "." + count + ".fileset.filename=" + (inventory.get(i)).get("source_file").trim() + "\n");
                        outTntPropFile.write(filetypeACFS.toLowerCase() + "." + count + ".fileset.type=oracle.rat.tfa.tnt.parsers.ACFSLogParser\n");
                        if (!timezone.equals(""))
                            outTntPropFile.write(filetypeACFS.toLowerCase() + "." + count + ".fileset.timezone=" + timezone + "\n");

                        outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.dir=" + logdir + "\n");
                        outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.filename=" + (inventory.get(i)).get("source_file").trim() + "\n");
                        outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.type=oracle.rat.tfa.tnt.parsers.UnixSystemLogParser\n");
                        if (!timezone.equals(""))
                            outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.timezone=" + timezone + "\n");

                        fullCount = fullCount + 1;
                    }
                }

                //for CRS Alert
                jsonQString = "{\"data_type\": \"file\",\"file_type\": \"CRS Alert Log\"}";
                TFACLogger.logger.info("TFACreateTNTProperty: jsonQString: "+jsonQString);
                hits = searcher.getSearchHits(jsonQString);
                TFACLogger.logger.info("TFACreateTNTProperty: hits: "+hits);
                if(hits > 0){
                    // CRS alert logs use the crs key and CRSAlertLogParser, and all.N continues
                    // where the system logs stopped. With two system logs, the first CRS log is
                    // crs.1 and all.3.
                    String filetype = "CRS";
                    if (!filetable.containsKey(filetype)) {
                        filetable.put(filetype, 0);
                        outTntPropFile.write(filetype.toLowerCase() + ".title=" + filetype + " Alert Logs\n");
                    }

                    List<HashMap<String, String>> inventory =  TFAIndexUtils.parseJSONToHash(searcher.search(jsonQString));
                    for(int i=0;i<inventory.size();i++) {
                        filetable.put(filetype, filetable.get(filetype) + 1);
                        int count = filetable.get(filetype);
                        logdir = new File((inventory.get(i)).get("source_path").trim()).getParent().toString();

                        outTntPropFile.write(filetype.toLowerCase() + "." + count + ".fileset.dir=" + logdir + "\n");
                        outTntPropFile.write(filetype.toLowerCase() + "." + count + ".fileset.filename=" + (inventory.get(i)).get("source_file").trim() + "\n");
                        outTntPropFile.write(filetype.toLowerCase() + "." + count + ".fileset.type=oracle.rat.tfa.tnt.parsers.CRSAlertLogParser\n");
                        if (!timezone.equals(""))
                            outTntPropFile.write(filetype.toLowerCase() + "." + count + ".fileset.timezone=" + timezone + "\n");

                        outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.dir=" + logdir + "\n");
                        outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.filename=" + (inventory.get(i)).get("source_file").trim() + "\n");
                        outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.type=oracle.rat.tfa.tnt.parsers.CRSAlertLogParser\n");
                        if (!timezone.equals(""))
                            outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.timezone=" + timezone + "\n");

                        fullCount = fullCount + 1;
                    }
                }

                //for DB
                String[] fileTypes = new String[]{"DB","ASM","ASMIO","ASMPROXY"};
                HashMap<String, String> alertLogInventory = new HashMap<String, String>();

                for(int j=0;j<fileTypes.length; j++) {
                    jsonQString = "{\"data_type\": \"file\",\"file_type\": \"Alert Log - " + fileTypes[j] + "\"}";
                    TFACLogger.logger.info("TFACreateTNTProperty: jsonQinfoString: "+jsonQString);
                    hits = searcher.getSearchHits(jsonQString);
                    TFACLogger.logger.info("TFACreateTNTProperty: hits: "+hits);
                    // The raw result strings are stored here and parsed later, one type at a time.
                    if(hits > 0)
                        alertLogInventory.put(fileTypes[j], searcher.search(jsonQString));
                }

                List<HashMap<String, String>> inventory;
                // Iteration follows HashMap order, not the array order, so the db, asm, asmio and
                // asmproxy sections can come out in any order. Per-type numbers do not depend on
                // this order, but which all.N each log receives does.
                for (String fileType : alertLogInventory.keySet()) {
                    String filetypeLower = fileType.toLowerCase();
                    if (!filetable.containsKey(fileType)) {
                        filetable.put(fileType, 0);
                        // The title keeps the upper-case type, as in asm.title=ASM Alert Logs.
                        outTntPropFile.write(filetypeLower + ".title=" + fileType + " Alert Logs\n");
                    }

                    inventory =  TFAIndexUtils.parseJSONToHash(alertLogInventory.get(fileType));
                    for(int i=0;i<inventory.size();i++) {
                        filetable.put(fileType, filetable.get(fileType) + 1);
                        int count = filetable.get(fileType);
                        // Uses the same parent-of-source_path rule as the other index sections.
                        logdir = new File((inventory.get(i)).get("source_path").trim()).getParent().toString();

                        outTntPropFile.write(filetypeLower + "." + count + ".fileset.dir=" + logdir + "\n");
                        outTntPropFile.write(filetypeLower + "." + count + ".fileset.filename=" + (inventory.get(i)).get("source_file").trim() + "\n");
                        outTntPropFile.write(filetypeLower + "." + count + ".fileset.type=oracle.rat.tfa.tnt.parsers.DBAlertLogParser\n");
                        if (!timezone.equals(""))
                            outTntPropFile.write(filetypeLower + "." + count + ".fileset.timezone=" + timezone + "\n");

                        outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.dir=" + logdir + "\n");
                        outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.filename=" + (inventory.get(i)).get("source_file").trim() + "\n");
                        outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.type=oracle.rat.tfa.tnt.parsers.DBAlertLogParser\n");
                        if (!timezone.equals(""))
                            outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.timezone=" + timezone + "\n");

                        fullCount = fullCount + 1;
                    }
                }
            } else {
                //Read data from embedded DB (using BDB entity)
                TFACLogger.logger.info("TFACreateTNTProperty: indexInventory set to FALSE ");
                // Database path: the transaction only scopes the cursor. Nothing is written to the
                // database, and the transaction is aborted in the finally block.
                Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
                CursorConfig cc=new CursorConfig();
                boolean read_uc = true;
                // Read-uncommitted lets the scan see records other threads have not yet committed,
                // without waiting on their locks.
                cc.setReadUncommitted(read_uc);
                EntityCursor<FileEntity> allFiles = null;
                long entCount = 0;
                try {
                    // The cursor covers every FileEntity, and each entity is classified by the
                    // first matching test below.
                    allFiles = DbManager.getInstance().getAllEntities(FileEntity.class).entities(txn, cc );
                    for (FileEntity fe : allFiles) {
                        // Counts every entity scanned, not only those that produce a section.
                        entCount = entCount+1;
                        TFACLogger.logger.info("TFACreateTNTProperty: FileName: " + fe.getFileName() + " -> Type: " + fe.getType());

                        // File-name tests run before type tests, so a file whose name contains
                        // oswtop is treated only as an osw location whatever its type. The
                        // entity's base directory is used directly, unlike the index path, which
                        // takes the parent of source_path; a later match overwrites an earlier
                        // one.
                        if (fe.getFileName().contains("oswslabinfo")){
                            oswslabdir = fe.getBaseDirectory();
                        } else if (fe.getFileName().contains("Slabinfo.ExaWatcher")){
                            oswslabdir = fe.getBaseDirectory();
                        } else if (fe.getFileName().contains("oswtop")){
                            oswtopdir = fe.getBaseDirectory();
                        } else if (fe.getFileName().contains("Top.ExaWatcher")){
                            oswtopdir = fe.getBaseDirectory();
                        } else if ((fe.getType() != null) && (fe.getType().contains("System Messages Log"))) {
                            String filetype = "OS", filetypeACFS = "ACFS";
                            if (!filetable.containsKey(filetype)) {
                                filetable.put(filetype, 0);
                                outTntPropFile.write(filetype.toLowerCase() + ".title=System Messages Log\n");
                            }
                            if (!filetable.containsKey(filetypeACFS)) {
                                filetable.put(filetypeACFS, 0);
                                outTntPropFile.write(filetypeACFS.toLowerCase() + ".title=ACFS Messages Log\n");
                            }

                            // As in the index path, the OS and ACFS counters rise together, so
                            // count numbers both sections. fullCount follows the order in which
                            // entities come back from the cursor.
                            filetable.put(filetype, filetable.get(filetype)+1);
                            filetable.put(filetypeACFS, filetable.get(filetypeACFS)+1);
                            int count = filetable.get(filetype);

                            outTntPropFile.write(filetype.toLowerCase()+"."+count+".fileset.dir="+fe.getBaseDirectory()+"\n");
                            outTntPropFile.write(filetype.toLowerCase()+"."+count+".fileset.filename="+fe.getShortName()+"\n");
                            outTntPropFile.write(filetype.toLowerCase()+"."+count+".fileset.type=oracle.rat.tfa.tnt.parsers.UnixSystemLogParser\n");
                            if(!timezone.equals(""))
                                outTntPropFile.write(filetype.toLowerCase()+"."+count+".fileset.timezone="+timezone+"\n");

                            outTntPropFile.write(filetypeACFS.toLowerCase()+"."+count+".fileset.dir="+fe.getBaseDirectory()+"\n");
                            outTntPropFile.write(filetypeACFS.toLowerCase()+"."+count+".fileset.filename="+fe.getShortName()+"\n");
                            outTntPropFile.write(filetypeACFS.toLowerCase()+"."+count+".fileset.type=oracle.rat.tfa.tnt.parsers.ACFSLogParser\n");
                            if(!timezone.equals(""))
                                outTntPropFile.write(filetypeACFS.toLowerCase()+"."+count+".fileset.timezone="+timezone+"\n");

                            outTntPropFile.write(fullLogtitle.toLowerCase().substring(0,3)+"."+fullCount+".fileset.dir="+fe.getBaseDirectory()+"\n");
                            outTntPropFile.write(fullLogtitle.toLowerCase().substring(0,3)+"."+fullCount+".fileset.filename="+fe.getShortName()+"\n");
                            outTntPropFile.write(fullLogtitle.toLowerCase().substring(0,3)+"."+fullCount+".fileset.type=oracle.rat.tfa.tnt.parsers.UnixSystemLogParser\n");
                            if(!timezone.equals(""))
                                outTntPropFile.write(fullLogtitle.toLowerCase().substring(0,3)+"."+fullCount+".fileset.timezone="+timezone+"\n");
                            fullCount = fullCount + 1;
                        } else if ((fe.getType() != null) && (fe.getType().contains("CRS Alert Log"))) {
                            // CRS handling mirrors the index path, but dir and filename come from
                            // the entity's base directory and short name.
                            String filetype = "CRS";
                            if (!filetable.containsKey(filetype)) {
                                filetable.put(filetype, 0);
                                outTntPropFile.write(filetype.toLowerCase() + ".title=" + filetype + " Alert Logs\n");
                            }
                            filetable.put(filetype, filetable.get(filetype) + 1);
                            int count = filetable.get(filetype);

                            outTntPropFile.write(filetype.toLowerCase() + "." + count + ".fileset.dir=" + fe.getBaseDirectory() + "\n");
                            outTntPropFile.write(filetype.toLowerCase() + "." + count + ".fileset.filename=" + fe.getShortName() + "\n");
                            outTntPropFile.write(filetype.toLowerCase() + "." + count + ".fileset.type=oracle.rat.tfa.tnt.parsers.CRSAlertLogParser\n");
                            if (!timezone.equals(""))
                                outTntPropFile.write(filetype.toLowerCase() + "." + count + ".fileset.timezone=" + timezone + "\n");

                            outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.dir=" + fe.getBaseDirectory() + "\n");
                            outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.filename=" + fe.getShortName() + "\n");
                            outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.type=oracle.rat.tfa.tnt.parsers.CRSAlertLogParser\n");
                            if (!timezone.equals(""))
                                outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.timezone=" + timezone + "\n");
                            fullCount = fullCount + 1;
                        } else if ((fe.getType() != null) && (fe.getType().contains("Alert Log - DB") || fe.getType().contains("Alert Log - ASM") || fe.getType().contains("Alert Log - ASMIO")|| fe.getType().contains("Alert Log - ASMPROXY"))) {
                            // Takes the text after " - ": "Alert Log - ASMIO" gives ASMIO and the
                            // section key asmio.
                            String filetype = fe.getType().split(" - ")[1].trim();
                            String filetypeLower = filetype.toLowerCase();
                            if (!filetable.containsKey(filetype)) {
                                filetable.put(filetype, 0);
                                outTntPropFile.write(filetypeLower + ".title=" + filetype + " Alert Logs\n");
                            }
                            filetable.put(filetype, filetable.get(filetype) + 1);
                            int count = filetable.get(filetype);

                            outTntPropFile.write(filetypeLower + "." + count + ".fileset.dir=" + fe.getBaseDirectory() + "\n");
                            outTntPropFile.write(filetypeLower + "." + count + ".fileset.filename=" + fe.getShortName() + "\n");
                            outTntPropFile.write(filetypeLower + "." + count + ".fileset.type=oracle.rat.tfa.tnt.parsers.DBAlertLogParser\n");
                            if (!timezone.equals(""))
                                outTntPropFile.write(filetypeLower + "." + count + ".fileset.timezone=" + timezone + "\n");

                            outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.dir=" + fe.getBaseDirectory() + "\n");
                            outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.filename=" + fe.getShortName() + "\n");
                            outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.type=oracle.rat.tfa.tnt.parsers.DBAlertLogParser\n");
                            if (!timezone.equals(""))
                                outTntPropFile.write(fullLogtitle.toLowerCase().substring(0, 3) + "." + fullCount + ".fileset.timezone=" + timezone + "\n");
                            fullCount = fullCount + 1;
                        }
                    }
                }
                catch (IOException e) {
                    // Writer IOExceptions go on to the outer catch, which leaves completed false,
                    // so tnt.prop is not replaced.
                    throw e;
                }
                catch (Exception e) {
                    // Any other exception stops the scan and is logged. Processing then carries on
                    // after the finally block, so the file is finished and installed with the
                    // entries written before the failure.
                    TFACLogger.logger.error("TFACreateTNTProperty: Exception while writing into tnt.prop file: "+e.getMessage());
                    e.printStackTrace();
                }
                finally {
                    // The cursor is closed before the transaction ends, because the embedded
                    // database expects open cursors to be closed before their transaction
                    // finishes.
                    if (allFiles != null) {
                        allFiles.close();
                    }

                    if(txn != null) {
                        // Aborting is enough because the scan only read data.
                        txn.abort();
                        txn = null;
                    }
                    // Logged in finally, so the entity count appears even when the scan stopped
                    // part way.
                    TFACLogger.logger.info("TFACreateTNTProperty: tnt.prop file created. No. of files: "+entCount);
                }
            }

            // Fall back to the archive directory of the oswbb support tool
            if (oswtopdir.equals("")) {
                // Looks under <repository>/suptools/<host>/oswbb, using the host name read at the
                // start.
                String repdir = RepositoryManager.getInstance().getDirectory();
                String toolDir = repdir+ File.separator+"suptools"+File.separator+host+File.separator+"oswbb";
                try{
                    // Security.validate returns the path string used from here on.
                    toolDir = Security.validate(toolDir,ValidateType.DIRECTORY);
                }catch(TFAValidationException exe){
                    TFACLogger.alertlogger.error("Failed to validate tool_dir",exe);
                }

                // Without this directory the fallback does nothing, and the osw section is
                // skipped; the oswslabinfo section still appears if oswslabdir was found earlier.
                if(new File(toolDir).exists() && new File(toolDir).isDirectory()){
                    // Arguments for find: search toolDir for directories named archive.
                    String[] args = new String[5];
                    args[0] = toolDir;
                    args[1] = "-name";
                    args[2] = "\"archive\"";
                    args[3] = "-type";
                    args[4] = "d";
                    String cmdName = "";

                    // The find location is looked up only on non-Windows systems; on Windows
                    // cmdName stays empty.
                    if(!Properties.isWindows()){
                        cmdName = HandlersUtil.getCommandLocation("find");
                    }

                    Process process=null;
                    BufferedReader reader = null;
                    try {
                        TFACLogger.logger.debug("executing " + cmdName + " " + args);
                        // A TFAValidationException from running the command is logged below and
                        // leaves both directories as they were.
                        process = ExecUtil.execute(cmdName, args);
                        reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String line;
                        // Only the first line of find's output is read, so any further archive
                        // directories are ignored.
                        if ((line = reader.readLine()) != null) {
                            TFACLogger.logger.info("Command Output : " + line);
                            // oswtop and oswslabinfo are each taken only if they exist as
                            // directories under that archive path; the slab directory is replaced
                            // even if one was found earlier.
                            String tf = line+ File.separator+"oswtop";
                            if(new File(tf).exists() && new File(tf).isDirectory()){
                                oswtopdir=tf;
                            }

                            String tf1 = line+ File.separator+"oswslabinfo";
                            if(new File(tf1).exists() && new File(tf1).isDirectory()){
                                oswslabdir=tf1;
                            }
                        }
                    } catch (TFAValidationException e) {
                        TFACLogger.logger.error("Exception while validating and running find command" + e.getMessage());
                    } catch (IOException e) {
                        TFACLogger.logger.error("IO Exception while running command" + e.getMessage());
                    } finally {
                        // The reader is closed before the process is destroyed, and a close
                        // failure is only logged, so destroy still runs.
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (IOException e) {
                                TFACLogger.logger.error("IO Exception while closing command output" + e.getMessage());
                            }
                        }
                        if (process != null) {
                            process.destroy();
                        }
                    }
                }
            }

            // The osw section always uses index 1, a *.dat* file pattern and subdirlevel 1, so
            // files are looked for one directory level below the given dir.
            if(!oswtopdir.equals("")) {
                outTntPropFile.write("osw.title=OSW top logs\n");
                outTntPropFile.write("osw.1.fileset.dir=" + oswtopdir + "\n");
                outTntPropFile.write("osw.1.fileset.filename=*.dat*" + "\n");
                outTntPropFile.write("osw.1.fileset.subdirlevel=1" + "\n");
                outTntPropFile.write("osw.1.fileset.type=OSW" + "\n");
                outTntPropFile.write("osw.1.fileset.timezone=" + timezone + "\n");
            }

            // Written the same way as the osw section, under the oswslabinfo key.
            if(!oswslabdir.equals("")) {
                outTntPropFile.write("oswslabinfo.title=OSW slabinfo logs\n");
                outTntPropFile.write("oswslabinfo.1.fileset.dir=" + oswslabdir + "\n");
                outTntPropFile.write("oswslabinfo.1.fileset.filename=*.dat*" + "\n");
                outTntPropFile.write("oswslabinfo.1.fileset.subdirlevel=1" + "\n");
                outTntPropFile.write("oswslabinfo.1.fileset.type=OSW" + "\n");
                outTntPropFile.write("oswslabinfo.1.fileset.timezone=" + timezone + "\n");
            }
            // Reached only when every write above has succeeded.
            completed = true;
        }
        catch(IOException e){
            TFACLogger.logger.error("TFACreateTNTProperty : IOException while creating tnt.prop file "+e.getMessage());
            e.printStackTrace();
        }
        finally{
            // This runs even after an IOException. The temp file replaces tnt.prop only when it
            // was written completely.
            try {
                // Streams are closed before the move; closing the BufferedWriter flushes its
                // buffer, so the staging file is complete on disk.
                if (inTntPropFile != null)
                    inTntPropFile.close();
                if (outTntPropFile != null)
                    outTntPropFile.close();
                if (completed) {
                    // Any existing tnt.prop is deleted first, then Properties.moveFile puts the
                    // staging file in its place.
                    File ftmp = new File(tntPropFile);
                    if(ftmp.exists())
                        ftmp.delete();
                    Properties.moveFile(tntWriteFile, tntPropFile);
                }
            }catch(IOException e){
                TFACLogger.logger.error("TFACreateTNTProperty : IOException while closing BufferedReader and BufferedWriter "+e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the property file once when the class is run on its own (tfactl createtntprop, while
     * the daemon runs), with the daemon's settings of the install that -DtfaHome names.
     */
    public static void main(String args[]) throws Exception {
        // createPropertyFile reads Properties.timezone, so the session time zone is set before it
        // runs.
        Properties.timezone = TimeZoneUtil.getSessionTimeZone();
        // Called before createPropertyFile, which reads its paths and flags from Properties and
        // Global.
        TFAMain.loadConfig();
        // Builds the file once; IOExceptions are logged inside, so main normally returns without
        // throwing.
        createPropertyFile();
    }
}
