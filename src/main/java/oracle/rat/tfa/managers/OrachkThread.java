/*
 * Runs one orachk command as an external shell process on a background thread, optionally as
 * another user, with environment variables loaded from a file and an optional time limit. run()
 * builds and starts the process, then hands its merged output to a logging thread and, when a
 * timeout is set, to a watchdog thread, and blocks for the exit code. After exit it records the
 * final status through OrachkManager. When the initiating node is another host, it also sends that
 * node the exit status over an SSL socket and announces each matching zip or log result file for
 * transfer. The package-private setters configure a run and are meant to be called before start().
 */
package oracle.rat.tfa.managers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.model.OrachkProcess;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Each instance runs a single command; the fields below are shared between run() and the output
 * and timeout threads it starts.
 */
class OrachkThread extends Thread
{
    private String command    = null;
    private String args       = null;
    private String initNode   = null;
    private String zipPath    = null;
    private String zipPattern = null;
    private File[] zipFiles   = null;
    private Process process   = null;
    private String nonRootUser = null;
    /**
     * Overrides only the choice of su in run(); status and zip messages are still tagged with
     * nonRootUser.
     */
    private boolean runAsRoot = false;
    private String  envFileName   = null;
    /**
     * Limit in seconds; -1 means no watchdog thread is started.
     */
    private int timeout       = -1;
    private Date startDate    = null;
    /**
     * Stays -1 until run() looks it up after the process starts.
     */
    private int pid           = -1;
    
    /**
     * Evaluated once per instance and compared case-insensitively against initNode to decide
     * whether results go to a remote node.
     */
    String myhostname = (new Host()).getHostname().trim() ;
    
    OrachkThread ( String command, String args )
    {
        this.command = command;
        this.args = args;
    }
    
    @Override
    public void run()
    {
        try
        {
            // Command and args are joined with one space and passed as a single shell string, so
            // the shell interprets quoting and operators in args.
            String cmd = command + " " + args;
            
            TFACLogger.logger.info("Orachk Command : " + cmd);
            TFACLogger.logger.debug("Orachk User : " + nonRootUser);
            
            ProcessBuilder builder = null;
            // With nonRootUser "u1" and runAsRoot false this runs su u1 -c "<cmd>"; otherwise the
            // command runs through sh -c as the current user.
            if ( nonRootUser != null && ! runAsRoot )
                builder = new ProcessBuilder("su", nonRootUser, "-c", cmd);
            else
                builder = new ProcessBuilder("sh", "-c", cmd);
            
            builder.environment().remove("POSIXLY_CORRECT");
            // Merges stderr into stdout so the single printOutput reader drains both, which keeps
            // the child from blocking on a full pipe.
            builder.redirectErrorStream(true);
        
            // Applied after the removal above, so env file entries override inherited variables
            // and could set POSIXLY_CORRECT again.
            if ( envFileName != null )
                setEnvironment(builder);
            
            process = builder.start();

            if ( timeout != -1 )
            {
                // Set before the watchdog thread starts, because checkTimeout measures elapsed
                // time from it.
                startDate = new Date();
                new Thread( () -> { checkTimeout(process); } ).start();
            }
            
            new Thread( () -> { printOutput(); } ).start();
            
            // The pid is the key for the OrachkProcess record and the tag on every log line that
            // follows.
            pid = OrachkManager.getProcessID(process);           
            int exitCode = process.waitFor();
            
            TFACLogger.logger.info("[" + pid + "] Exit Code : " + exitCode);
            TFACLogger.logger.debug("[" + pid + "] Init Node : " + initNode);

            updateOrachkProcess(exitCode);
            
            // Status is sent before the zip announcements, so the init node learns the exit code
            // first.
            if ( initNode == null || initNode.equalsIgnoreCase(myhostname) )
                TFACLogger.logger.debug("[" + pid + "] Init Node is not set or same as localhost : " + initNode);
            else
            {
                sendStatusToInitNode(exitCode);
                copyZipToInitNode();
            }
        }
        catch ( Exception exception )
        {
            exception.printStackTrace();
        }
    }

    /**
     * Polls for the env file up to five times, one second apart, until it exists and is non-empty,
     * then copies each KEY=VALUE line into the builder's environment with key and value trimmed.
     * If the file never appears, only a warning is logged and the process starts with the
     * inherited environment. The file is deleted after reading.
     */
    public void setEnvironment(ProcessBuilder pb)
    {
        File envFile = new File(envFileName);
        
        try 
        {
            // Wait up to five seconds for the env file to be written
            for ( int i = 0; i < 5; i++ )
            {
                if ( envFile.exists() && envFile.length() > 0 ) 
                {
                    TFACLogger.logger.debug("Env File Length : " + envFile.length());
                    break; 
                }
                else
                {
                    try { Thread.sleep(1000); } catch ( Exception exception ) { exception.printStackTrace(); }
                }

                TFACLogger.logger.debug("setEnvironment Sleep Count : " + i);
            }
        }
        catch ( Exception exception )
        {
            TFACLogger.logger.warn("Exception while checking envFile [" + envFile.getName() + "] : " + exception.getMessage());
            exception.printStackTrace();
        }
        
        // A file that exists but is still empty after the wait is read, which adds nothing, and is
        // then deleted.
        if ( envFile.exists() )
        {
            String         line = null;
            Map<String, String> env = pb.environment();
            
            try ( BufferedReader rprocess = new BufferedReader( new FileReader(envFile)) )
            {
                while ( ( line = rprocess.readLine() ) != null )
                {
                    if ( line.indexOf("=") == -1 )
                        continue;

                    // Limit 2 splits only at the first '=', so "A=x=y" sets A to "x=y" and "A="
                    // sets A to an empty string.
                    String[] tokens = line.split("=", 2);
                    if ( tokens.length > 1 )
                    {
                        TFACLogger.logger.debug("Setting Env : " + tokens[0].trim() + " = " +  tokens[1].trim() );
                        env.put(tokens[0].trim(), tokens[1].trim());
                    }
                }
            }
            catch ( Exception exception )
            {
                TFACLogger.logger.warn("Exception in setEnvironment : " + exception.getMessage());
                exception.printStackTrace();
            }            
            
            // Deletion runs whether or not reading failed.
            try {
                boolean status = envFile.delete();
                TFACLogger.logger.info("Removing Env File : " + envFile.getName() + ", Status : " + status);
            
            }catch ( Exception exception )
            {
                TFACLogger.logger.warn("Exception while Removing Env File : " + envFile.getName());            
                exception.printStackTrace();
            }            
        }
        else
            TFACLogger.logger.warn("Env file not found : " + envFile.getAbsolutePath());
    }
    
    /**
     * Looks up the record registered under this pid; if none is registered, nothing is updated.
     */
    public void updateOrachkProcess(int exitCode)
    {
        OrachkProcess orachkProcess = OrachkManager.getOrachkProcess(String.valueOf(pid));
        if ( orachkProcess != null )
        {
            orachkProcess.updateFinalStatus(exitCode);
        }
    }
    
    /**
     * Runs on its own thread and reads until end of stream, which arrives when the process closes
     * its output; each line is logged at debug level.
     */
    public void printOutput()
    {
        String inline = null;
        try(BufferedReader brstd  = new BufferedReader( new InputStreamReader(process.getInputStream())))
        {
            while ( ( inline = brstd.readLine() ) != null )
                TFACLogger.logger.debug("[" + pid + "] " + inline);
        }
        catch ( IOException ioex )
        {
            TFACLogger.logger.warn("[" + pid + "] IOException in printOutput : " + ioex.getMessage());
        }
        catch (Exception exception )
        {
            exception.printStackTrace();
        }

        TFACLogger.logger.info("[" + pid + "] Completed Input Stream");
    }
    
    public void printError()
    {
        String inline = null;
        try(BufferedReader brerr  = new BufferedReader( new InputStreamReader(process.getErrorStream())))
        {
            while ( ( inline = brerr.readLine() ) != null )
                TFACLogger.logger.debug("[" + pid + "] " + inline);
        }
        catch ( Exception exception )
        {
            exception.printStackTrace();
        }

        TFACLogger.logger.info("[" + pid + "] Completed Error Stream");
    }
    
    /**
     * Fills zipFiles with the result files in zipPath. It falls back to the orachk data directory
     * and to a pattern built from the fixed prefix and the local hostname. A file matches when its
     * name contains the pattern and ends in .zip or .log.
     */
    public void setZipFiles()
    {
        try
        {
            if ( zipPath == null )
                zipPath = OrachkManager.getInstance().getOrachkDataDir();

            if ( zipPattern == null )
                zipPattern =  "1234_" + myhostname ;

            TFACLogger.logger.debug("[" + pid + "] Zip Pattern : " + zipPattern);

            FilenameFilter filter = ( File dir, String name ) -> { return ( name.contains(zipPattern) && ( name.endsWith(".zip") || name.endsWith(".log") ) );  };
            zipFiles = ( new File(zipPath) ).listFiles(filter);

            TFACLogger.logger.info("[" + pid + "] Zip Files : " + Arrays.asList(zipFiles));
        }
        catch ( Exception exception )
        {
            TFACLogger.logger.debug("[" + pid + "] Exception while getting Zip Name : " + exception.getMessage());
            exception.printStackTrace();
        }
    }
    
    /**
     * For each matched file, moves it into the data directory for nonRootUser when it sits
     * elsewhere, then sends the init node a transfer request with its name and size. A file that
     * no longer exists ends the loop, so later files are not announced.
     */
    public void copyZipToInitNode()
    {
        setZipFiles();

        for ( File file : zipFiles )
        {
            TFACLogger.logger.debug("[" + pid + "] Zip File Name : " + file.getName());

            if ( ! file.exists()  )
            {
                TFACLogger.logger.warn("[" + pid + "] Zip File not found : " + file.getName());
                return;
            }

            TFACLogger.logger.debug("[" + pid + "] Zip Last Modified on : " + new Date(file.lastModified()));
            TFACLogger.logger.debug("[" + pid + "] Zip Size : " + file.length());

            String dir = OrachkManager.getInstance().getOrachkDataDir(nonRootUser);
            TFACLogger.logger.debug("[" + pid + "] Data Dir :" + dir );

            // The path comparison ignores case, so a parent that differs from dir only by letter
            // case counts as already in place and is not moved.
            if ( ! (file.getParent()).equalsIgnoreCase(dir))
            {
                File dstFile = new File(dir + File.separator + file.getName());
                try 
                { 
                    TFACLogger.logger.debug("[" + pid + "] Moving Zip File to Orachk Data Dir : " + file.getName());
                    // If the move fails, file keeps its original path and the request still goes
                    // out with that file's name and size.
                    Files.move(file.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    file = dstFile;
                } 
                catch ( Exception exception ) 
                { 
                    exception.printStackTrace();
                }
            }

            String filename = file.getName();

            TFACLogger.logger.info("[" + pid + "] Zip Transfer Request Initiated : " + filename);

            // The suffix changes only the name in the message, not the file: "r.zip" with user u1
            // is sent as "r.zip_USER_u1".
            if ( nonRootUser != null && nonRootUser.length() > 0 )
                filename += "_USER_" + nonRootUser;

            sendRequestToInitNode(myhostname + ":zipreadyfortransferusingtag:orachkzip-" + filename + ":" + file.length());        
        }
    }
    
    /**
     * Builds a run-status message; host node1, pid 4321, status 0 and user u1 give
     * "node1:orachkmsg:runstatus_ARG_4321:0_USER_u1_NODE_local".
     */
    public void sendStatusToInitNode(int status)
    {
        TFACLogger.logger.info("[" + pid + "] Sending Status [" + status + "] to Init Node : " + initNode);

        String tag = "";
        if ( nonRootUser != null && nonRootUser.length() > 0 )
            tag = "_USER_" + nonRootUser;
        
        sendRequestToInitNode(myhostname + ":orachkmsg:runstatus_ARG_" + pid + ":" + status + tag + "_NODE_local");
    }
    
    /**
     * Sends one line over a new SSL connection to initNode on the configured socket port. There is
     * no retry: a failed connection or write is only logged. The guard repeats run()'s check so
     * that direct callers also send nothing to the local host or when no init node is set.
     */
    public void sendRequestToInitNode(String request)
    {
        if ( initNode == null || myhostname.equalsIgnoreCase(initNode) )
            return;

        TFACLogger.logger.debug("[" + pid + "] Sending Request [" + request + "] to Init Node : " + initNode);
        TFACLogger.logger.debug("[" + pid + "] Making Socket connection to : " + initNode);

        try ( SSLSocket socket = SocketManager.getSecureSocketConnection(initNode.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword))
        {
            if ( socket == null )
            {
                TFACLogger.logger.debug("[" + pid + "] Failed to Connect to "  + initNode );
                return;
            }

            try ( PrintWriter cout = new PrintWriter(socket.getOutputStream(), true) )
            {
                cout.println(request);
                // Closing this writer also closes the socket's output stream, and closing that
                // stream closes the socket, so the isClosed check below normally finds it closed.
                cout.close();
            }
            catch ( IOException ioex )
            {
                TFACLogger.logger.error("IOException in sendRequestToInitNode : " + ioex.getMessage(), ioex);
            }

            if ( ! socket.isClosed() )
                socket.close();
        }
        catch ( IOException ioex )
        {
            TFACLogger.logger.error("IOException in sendRequestToInitNode : " + ioex.getMessage(), ioex);
        }
        
    }
    
    /**
     * Checks elapsed time once a minute while the process lives, so a kill lands up to about a
     * minute after the limit. With timeout 90, checks at 0 and 60 seconds pass, and the check at
     * 120 calls destroyForcibly. An interrupted sleep ends the loop through the catch.
     */
    public void checkTimeout(Process process )
    {
        try
        {
            TFACLogger.logger.debug("[" + pid + "] Start Time : " + startDate + ", Timeout : " + timeout + " seconds");
            
            while ( process.isAlive() )
            {
                // Integer division truncates to whole seconds; for example, 59.9 seconds counts as
                // 59.
                long diff = ( new Date().getTime() - startDate.getTime() ) / 1000;
                TFACLogger.logger.debug("[" + pid + "] Timeout difference : " +  diff  + " seconds");

                if ( diff >= timeout )
                {
                    TFACLogger.logger.warn("[" + pid + "] Timeout Expired. Stopping Orachk Process");
                    process.destroyForcibly(); 
                }

                Thread.sleep(60000);
            }
        }
        catch ( Exception exception )
        {
            TFACLogger.logger.warn("[" + pid + "] Exception in checkTimeout() : " + exception.getMessage());
            exception.printStackTrace();
        }

        TFACLogger.logger.info("[" + pid + "] Completed Timeout Check");
    }

    void setCommand(String cmd)
    {
        command = cmd;
    }
    
    String getCommand()
    {
        return command;
    }

    void setArgs(String cmdargs)
    {
        args = cmdargs;
    }
    
    String getArgs()
    {
        return args;
    }

    /**
     * run() replaces this with the process it starts.
     */
    void setProcess(Process p)
    {
        process = p;
    }
    
    Process getProcess()
    {
        return process;
    }
    
    /**
     * run() overwrites this with the id looked up after starting the process.
     */
    void setPid(int p)
    {
        pid = p;
    }
    
    int getPid()
    {
        return pid;
    }

    /**
     * Compared case-insensitively with the local hostname and trimmed before connecting; null
     * keeps all results local.
     */
    void setInitNode(String node)
    {
        initNode = node;
    }
    
    String getInitNode()
    {
        return initNode;
    }
    
    void setZipPath(String path)
    {
        zipPath = path;
    }
    
    String getZipPath()
    {
        return zipPath;
    }
    
    void setZipPattern(String pattern)
    {
        zipPattern = pattern;
    }
    
    String getZipPattern()
    {
        return zipPattern;
    }
    
    /**
     * Also selects the data directory that result files are moved to and tags the messages sent to
     * the init node.
     */
    void setNonRootUser(String user)
    {
        nonRootUser = user;
    }
    
    String getNonRootUser()
    {
        return nonRootUser;
    }
    
    File[] getZipFiles()
    {
        return zipFiles;
    }
    
    /**
     * The named file is deleted after it is read in setEnvironment.
     */
    void setEnvFileName(String envfile)
    {
        envFileName = envfile;
    }
    
    String getEnvFileName()
    {
        return envFileName;
    }

    /**
     * Seconds; set before start(), because the watchdog is started only when this is not -1.
     */
    void setTimeout(int t)
    {
        timeout = t;
    }
    
    int getTimeout()
    {
        return timeout;
    }

    void setRunAsRoot(boolean flag)
    {
        runAsRoot = flag;
    }
    
    boolean isRunAsRoot()
    {
        return runAsRoot;
    }
}
