/*
 * Runs one rediscovery pass on its own thread. In "readonly" mode it only parses the directories
 * file. In any other mode it starts the tfactl script with "rediscover -mode <mode> -auto", logs
 * the script's merged output until the stream ends or stopRediscovery clears keepReading, then
 * destroys the process, empties a scratch directory and parses the directories file. If the CRS
 * home is still unset, it is then read from the properties file. Parsing fills a metrics map and
 * starts an inventory run, which this thread waits on, when lines were added; the map is logged in
 * sorted order when run ends.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.common.HsJvmHeapDumper;

public class RediscoveryThread extends Thread {

    /**
     * Cleared by stopRediscovery from another thread and checked only between lines, so a readLine
     * that is blocked returns only because stopRediscovery also destroys the process.
     */
    private volatile boolean keepReading = true;

    /**
     * Stays null until the script starts; volatile so stopRediscovery sees the process that run
     * started, and skips destroy while it is null.
     */
    private volatile Process p       = null;
    /**
     * Passed to the script as the -mode value; "lite" limits inventory to the new directories and
     * "full" publishes the inventory manager to Global.
     */
    private String mode     = null;

    /**
     * When non-null it is joined with commas into one -instances argument, e.g. [db1, db2] gives
     * "db1,db2"; run reads it once, so it must be set before start.
     */
    private List<String> instancesList = null;

    /**
     * Filled by run and readDirectoriesFile and printed by printRediscoveryMetrics; a key that is
     * never put is simply absent from the output.
     */
    private HashMap<String, String> rediscMetrics = new HashMap<>();

    /**
     * Leaves mode null, so only the readonly check is skipped safely; the script path below needs
     * a non-null mode because process start throws NullPointerException on a null array element, which the
     * IOException handler does not catch.
     */
    public RediscoveryThread() {
        HsJvmHeapDumper.installDumper(this);
    }

    /**
     * Mode values that the code checks are "readonly", "lite" and "full"; any other value runs the
     * script with that mode and a full inventory.
     */
    public RediscoveryThread(String mode) {
        this.mode = mode;
        HsJvmHeapDumper.installDumper(this);
    }

    @Override
    public void run() {
        BufferedReader reader = null;

        // Put rediscovery general information in a container
        rediscMetrics.put("Rediscovery start time", new Date().toString());
        // Wall-clock start handed to Utilities.elapsedTime for the "Time taken" metric at the end
        // of run.
        final long startTime = System.currentTimeMillis();

        // The null check comes first so that a null mode does not throw here and instead takes the
        // script branch.
        if (mode != null && mode.equals("readonly"))
        {
            TFACLogger.logger.info("Rediscovery Only reading directories file started...");
            readDirectoriesFile();
        }
        else
        {
            TFACLogger.logger.info("Rediscovery Thread started in Mode : " + mode);
            String pathToRediscoveryScript = Properties.getTFAHome() + File.separator + "bin" + File.separator + "tfactl";
            TFACLogger.logger.debug("pathToRediscoveryScript : " + pathToRediscoveryScript);
            try {
                // Windows runs the script through cmd.exe /c and other systems through /bin/sh;
                // redirectErrorStream merges stderr into stdout, so the single reader below drains
                // both streams.
                if (Properties.isWindows()) {
                    if (instancesList == null) {
                        p = new ProcessBuilder(new String[] {"cmd.exe", "/c", pathToRediscoveryScript, "rediscover", "-mode", this.mode, "-auto"}).redirectErrorStream(true).start();
                    } else {
                        String instances = String.join(",", instancesList);
                        p = new ProcessBuilder(new String[] {"cmd.exe", "/c", pathToRediscoveryScript, "rediscover", "-mode", this.mode, "-auto", "-instances", instances}).redirectErrorStream(true).start();
                    }
                }
                else
                {
                    if (instancesList == null) {
                        p = new ProcessBuilder(new String[] {"/bin/sh", pathToRediscoveryScript, "rediscover", "-mode", this.mode, "-auto"}).redirectErrorStream(true).start();
                    } else {
                        String instances = String.join(",", instancesList);
                        p = new ProcessBuilder(new String[] {"/bin/sh", pathToRediscoveryScript, "rediscover", "-mode", this.mode, "-auto", "-instances", instances}).redirectErrorStream(true).start();
                    }
                }

                reader     = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String s   = null;

                // Ends at end of stream when the script finishes, or at the first check after
                // keepReading goes false; if stopRediscovery ran before this point, the loop ends
                // without reading a line.
                while(keepReading && ((s = reader.readLine()) != null)){
                    TFACLogger.logger.debug("Rediscovery script --->>> " + s);
                }

                TFACLogger.logger.debug("Out of while loop in Rediscovery thread " + keepReading);
                // Destroys the process even after a normal end of stream, so no child outlives a
                // loop that stopped early.
                if (p != null) {
                    TFACLogger.logger.debug("Destroying " + p);
                    p.destroy();
                }

                // Only direct entries of this scratch directory are deleted; a subdirectory that
                // still has files fails File.delete and stays. The same cleanup is repeated in
                // stopRediscovery.
                File tmpDir = new File(Properties.tmpDir + File.separator + ".discover_ora_stacksh");
                TFACLogger.logger.debug("Prior to destroying process, checking for existence of " + tmpDir.getAbsolutePath() + " : " + tmpDir.exists());

                TFACLogger.logger.debug("Checking for existence of " + tmpDir.getAbsolutePath() + " : " + tmpDir.exists());
                if(tmpDir.exists())
                {
                    TFACLogger.logger.debug("cleaning directory " + tmpDir.getAbsolutePath());

                    for (File file: tmpDir.listFiles()) {
                        file.delete();
                    }
                }

                // Nulled after closing so the finally block does not close it a second time.
                reader.close();
                reader = null;
                TFACLogger.logger.info("Rediscovery completed...");

                // TFACTL rediscovery will update the tfa_directories.txt file
                readDirectoriesFile();

                TFACLogger.logger.debug("*******COMPLETED REDISCOVERY*******");

                // Runs after readDirectoriesFile so it sees the entries that addFromFileLine
                // registered.
                TFADirectoryManager.dumpDirectoriesWithNoMappings();
            }
            catch (IOException e) {
                // An IOException from starting or reading the script skips directory parsing, so
                // the count metrics are missing; the CRS home check and metrics printing still
                // run.
                TFACLogger.logger.error("RediscoveryThread : IOException in running rediscovery");
            } finally {
                try {
                    if (null != reader) {
                        reader.close();
                    }
                } catch (IOException e) {
                    TFACLogger.logger.error("RediscoveryThread : Exception while closing resources: " + e.getMessage());
                }
            }

            // If CRS home is not known yet, take it from the properties file
            if (Properties.getCRSHome() == null)
            {
                TFACLogger.logger.debug("Reading Properties File: " + Properties.tfaPropertiesFile);
                try
                {
                    // Reuses the reader variable, which is null or already closed by this point.
                    reader = new BufferedReader(new FileReader(Properties.tfaPropertiesFile));
                    String s = null;

                    // Takes the first line containing "CRS_HOME=" and drops its first nine
                    // characters, which is the key length; e.g. "CRS_HOME=/u01/grid" gives
                    // "/u01/grid", so the key is expected at the start of the line.
                    while((s = reader.readLine()) != null){
                        if(s.contains("CRS_HOME="))
                        {
                            TFACLogger.logger.debug("Setting CRS_HOME = " + s.substring(9));
                            Properties.getInstance();
                            // A TFAValidationException from this setter is reported through the
                            // alert logger below.
                            Properties.setCRSHome(s.substring(9));
                            break;
                        }
                    }
                }
                catch(FileNotFoundException fe){
                    TFACLogger.logger.error("RediscoveryThread : FileNotFoundException for " + Properties.tfaPropertiesFile);
                }
                catch(TFAValidationException tfve){
                    TFACLogger.alertlogger.error("RediscoveryThread : Validation Exception  Reading " + Properties.tfaPropertiesFile);
                }
                catch(IOException e){
                    TFACLogger.logger.error("RediscoveryThread : IOException while reading " + Properties.tfaPropertiesFile);
                } finally {
                    try {
                        if (null != reader) {
                            reader.close();
                        }
                    } catch (IOException e) {
                        TFACLogger.logger.error("RediscoveryThread : Exception while closing resources: " + e.getMessage());
                    }
                }
            }
        }
        // Put rediscovery total time consumption in a container
        rediscMetrics.put("Rediscovery end time", new Date().toString());
        // Elapsed time is formatted to two decimals with an "s" suffix, e.g. "12.35s".
        rediscMetrics.put("Time taken for rediscovery", String.format("%.2f", Utilities.elapsedTime(startTime)) + "s");
        // A null mode is stored as null and printed as "null".
        rediscMetrics.put("Rediscovery mode", this.mode);
        rediscMetrics.put("Rediscovery execution", "auto");

        printRediscoveryMetrics();
    }

    /**
     * Sorts the keys alphabetically and writes one "  key : value" line for each under a header,
     * all in a single statistics log entry.
     */
    private void printRediscoveryMetrics() {
        // Print metrics to statistics file
        StringBuilder statsBld = new StringBuilder("\nRediscovery General Information\n");
        String[] statItems = rediscMetrics.keySet().toArray(new String[rediscMetrics.keySet().size()]);
        Arrays.sort(statItems);
        String indentation = "  ";
        for (String stats: statItems) {
            String entry = rediscMetrics.get(stats);
            statsBld.append(indentation).append(stats).append(" : ").append(entry).append("\n");
        }
        TFACLogger.statlogger.info(statsBld.toString());
    }

    /**
     * Sets the flag, destroys any running process and clears the scratch directory; a process that
     * run starts after this call is destroyed once the loop sees the flag.
     */
    public void stopRediscovery()
    {

        TFACLogger.logger.debug("Received signal to stop rediscovery from periodic checker");
        this.keepReading=false;
        if (p != null) {
            TFACLogger.logger.debug("Destroying " + p);
            p.destroy();
        }

        File tmpDir = new File(Properties.tmpDir + File.separator + ".discover_ora_stacksh");
        TFACLogger.logger.debug("Prior to destroying process, checking for existence of " + tmpDir.getAbsolutePath() + " : " + tmpDir.exists());

        TFACLogger.logger.debug("Checking for existence of " + tmpDir.getAbsolutePath() + " : " + tmpDir.exists());
        if(tmpDir.exists())
        {
            TFACLogger.logger.debug("cleaning directory " + tmpDir.getAbsolutePath());

            for (File file: tmpDir.listFiles()) {
                file.delete();
            }
        }

    }


    /*
     * Read directory file for newly discovered entries, count the diag
     * locations and databases, and run inventory if new directories were added
     */
    public void readDirectoriesFile()
    {
        int diag_count = 0;
        Set<String> newDirs = new HashSet<String>();
        BufferedReader reader = null;

        Set<String> failedDBset = new HashSet<>();
        Set<String> dbsetFromFile = new HashSet<>();

        try {
            TFACLogger.logger.debug("Reading Directories File: " + Properties.tfaDirectoriesFile);
            reader   = new BufferedReader(new FileReader(Properties.tfaDirectoriesFile));
            String s = null;

            // The label lets a failed line skip straight to the next read.
            and: while((s= reader.readLine()) != null){
                // Only lines containing DIAGDEST are parsed; addFromFileLine registers each one
                // and returns a status string.
                if(s.contains("DIAGDEST")){
                    String addFromFileStatus = TFADirectoryManager.addFromFileLine(s);
                    String dbname = "";
                    // The database name is the middle field after the first '%' when that part
                    // splits on '|' into exactly three pieces, e.g. "...%x|ORCL|y" gives "ORCL";
                    // otherwise it stays "". A trailing empty field is dropped by split, which
                    // gives two pieces.
                    String[] lineArr = s.split("%");
                    if (lineArr.length > 1) {
                    	String secondStr = lineArr[1];
                    	if (secondStr.contains("|")) {
                    		String[] strArr = secondStr.split("\\|");
                    		if (strArr.length == 3) {
                                dbname = strArr[1];
                    		}
                    	}
                    }
                    // A FAIL status is not counted; for RDBMS lines the name is recorded so
                    // dbCount can exclude it.
                    if (addFromFileStatus.startsWith("FAIL")) {
                        if (s.contains("RDBMS")) {
                            failedDBset.add(dbname);
                        }
                        continue and;
                    }
                    if (s.contains("RDBMS")) {
                        dbsetFromFile.add(dbname);
                    }
                    diag_count++;
                    // The directory is everything after the first '='; a line with no '=' gives
                    // the whole line.
                    String dir = s.substring(s.indexOf("=")+1);
                    TFACLogger.logger.info("Found new Directory during rediscovery: " + dir);
                    // Duplicate directories collapse in the set, but diag_count still counts every
                    // added line.
                    newDirs.add(dir);

                }
            }
        }
        catch(IOException e)
        {
            TFACLogger.logger.error("RediscoveryThread : IOException in reading tfa_directories.txt");
        }
        finally {
            try {
                if (null != reader) {
                    reader.close();
                }
            } catch (IOException e) {
                TFACLogger.logger.error("RediscoveryThread : Exception in reading tfa_directories.txt while closing resources: " + e.getMessage());
            }
        }

        // Counts distinct names that had at least one added line and no failed line, so a database
        // with one good and one failed line is excluded; unparsed names count once as "".
        int dbCount = 0;
        for (String db: dbsetFromFile) {
            if (!failedDBset.contains(db)) {
                dbCount++;
            }
        }

        rediscMetrics.put("Number of diag locations discovered", String.valueOf(diag_count));
        rediscMetrics.put("Number of databases discovered", String.valueOf(dbCount));

        // Inventory runs only when at least one line was added, and it runs before this method
        // returns.
        if(diag_count > 0)
        {
            TFACLogger.logger.info("Found new directories during rediscovery");
            runInventoryThread(newDirs);
        }
    }

    /*
     * If new directories are found on rediscovery, run the inventory process and
     * wait for it; in lite mode only the new directories are passed on
     */
    private void runInventoryThread(Set<String> newDirs)
    {
        Action invAction = null;
        Host host = new Host();
        String hostname = host.getHostname().trim();

        TFACLogger.logger.info("Running inventory after rediscovery...");
        TFAInventoryManager inventoryManager = null;

        // Lite mode asks for a "dirSpecific" inventory built from newDirs; any other mode,
        // including null, asks for a full one.
        if (this.mode != null && this.mode.equals("lite"))
            invAction = new Action("runinventory", hostname, "RediscoveryThread", "dirSpecific");
        else
            invAction = new Action("runinventory", hostname, "RediscoveryThread", "");

        inventoryManager = (this.mode != null && this.mode.equals("lite")) ? new TFAInventoryManager(invAction, newDirs) : new TFAInventoryManager(invAction);
        Thread t = new Thread(inventoryManager, "TFAInventoryManager");
        t.start();

        // Only full mode publishes the manager and its thread through Global.
        if (this.mode != null && this.mode.equals("full")) {
            Global.inventoryManagerThread = inventoryManager;
            Global.inventoryThread = t;
        }

        try {
            // Blocks until inventory finishes; if interrupted it logs and returns without waiting
            // any longer.
            t.join();
        } catch (InterruptedException e) {
            TFACLogger.logger.error("RediscoveryThread : InterruptedException in waiting for inventory thread to complete");
        }
        TFACLogger.logger.debug("Run inventory completed ...");
    }

    /**
     * Must be called before start, because run reads the list only once.
     */
    public void setInstancesList(List<String> instancesList) {
        this.instancesList = instancesList;
    }
}
