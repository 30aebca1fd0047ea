/*
 * Runs a watchdog thread that every 30 seconds checks three things: whether the local connection
 * acceptor answers, whether the CRS home in the OLR file differs from TFA's, and whether the
 * telemetry adapter matches the telemetry setting. Four failed acceptor checks in a row, or a
 * changed CRS home, make it touch a restart flag file and leave its loop. The telemetry checks
 * either start the adapter script or stop the adapter through tfactl. stopThread clears the
 * running flag and wakes the wait, so the thread ends without waiting out the current 30 seconds.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.HandlersUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.Security;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.ValidateType;
import oracle.tfa.common.HsJvmHeapDumper;

import org.apache.commons.io.FileUtils;

public class TFAMonitor extends Thread {
        /**
         * Cleared by stopThread, by an interrupt, or when a restart is requested; the loop exits
         * once it is false.
         */
        private boolean keeprunning = true;

        public TFAMonitor(){
                 // Registers this thread with the heap dumper when it is constructed, before it is
                 // started.
                 HsJvmHeapDumper.installDumper(this);
        }

    /**
     * Stops this thread after its current processing is complete.
     */
        public synchronized void stopThread() {
                keeprunning = false;
                notifyAll();
        }

    /**
     * Monitors TFA configuration changes and decides if TFA needs to be restarted or not
     * Checks if CRS HOME changed, if connection acceptor is running or not and restarts
     * TFA if needed
     */
        public void run() {
                Thread.currentThread().setName("TFAMonitor");
                // Counts consecutive failed acceptor checks; a successful check resets it to zero.
                int connAccRetries = 0;
                // Path of the adapter client script under the AHF home; the script must exist
                // before the adapter is either started or stopped.
                String adapterPath = Properties.getAHFHome() + File.separator + "common" + File.separator + "telemetry_adapter" + File.separator + "oracle" + File.separator + "telemetry_adapter_client.sh";
        File adapterGuard = new File(adapterPath);
                while (keeprunning) {
                        try {
                                synchronized (this) {
                                        wait(30000);
                                }
                // A false flag after waking means stopThread ran, so the method returns at once,
                // and on that path the "Thread Completed" line is not logged.
                if (keeprunning) {
                            // Check if ConnAcceptor listening - if not lets give chance for some minutes and then restart TFA
                                    boolean isCAListening = isCAListening();
                                    if (isCAListening == false)
                                            connAccRetries++;
                                    else
                                            connAccRetries = 0;

                            // With a 30-second wait, retries pass 3 on the fourth failure in a
                            // row, about two minutes after the acceptor stopped answering. Because
                            // || short-circuits, hasCRSHomeChanged is only evaluated while retries
                            // are 3 or fewer.
                            if (connAccRetries > 3 || hasCRSHomeChanged() == true){
                                                String restartFlag = Properties.dataDir + File.separator + "internal" + File.separator + ".initRestartTFA";
                                                if (connAccRetries > 3)
                                                        TFACLogger.alertlogger.error("ConnectionAcceptor is not listening for commands, Restarting TFA");
                                                else
                                                        TFACLogger.alertlogger.error("CRS_HOME has changed , Restarting TFA");
                                // This thread only creates the flag file and ends its loop; it
                                // restarts nothing itself. Clearing keeprunning takes effect after
                                // the telemetry checks below finish for this cycle.
                                FileUtils.touch(new File(restartFlag));
                                                keeprunning = false;
                            }

                            // The adapter is started only when the script exists, an environment
                            // type is set and is not ATP, telemetry is on, and no adapter process
                            // is found; the script is given up to 600 seconds.
                            if (adapterGuard.exists() && Properties.envType != null && !Properties.envType.equals("ATP") && Global.kvBool.get("telemetry") && !isTARunning()){
                TFACLogger.logger.info("Telemetry adapter not running. Starting ...");
                ExecUtil.execCommand(adapterPath, 600, TimeUnit.SECONDS);
                            }

                // The reverse case: telemetry is off but an adapter process is still found, so it
                // is stopped through tfactl.
                if (adapterGuard.exists() && !Global.kvBool.get("telemetry") && isTARunning()){
                TFACLogger.logger.info("Telemetry adapter is running when telemetry is off. Stopping ...");
                if (stopTelemetryAdapter())
                    TFACLogger.logger.info("Stop of Telemetry adapter Succeeded ...");
                else
                    TFACLogger.logger.info("Stop of Telemetry adapter Failed ...");
                            }
                } else {
                    return;
                }
                        } catch (InterruptedException e) {
                                // An interrupt during the wait ends the loop, while I/O and other
                                // exceptions are only logged and the next cycle runs after another
                                // 30 seconds.
                                TFACLogger.logger.info("InterruptedException in TFAMonitor");
                                keeprunning = false;
                        } catch (IOException e) {
                                TFACLogger.logger.error("I/O Exception in TFAMonitor: " + e.getMessage());
                        }catch (Exception e) {
                                TFACLogger.logger.error("Exception in TFAMonitor: " + e.getMessage());
                        }
                }
                TFACLogger.alertlogger.info("Thread Completed");
        }

        /**
         * Check if CRS HOME has changed between current value set in TFA and the new
         * location found in OLR
         */
        public boolean hasCRSHomeChanged(){
                // Returns true only when an OLR file is found, its crs_home value passes directory
                // validation, and that trimmed value differs from TFA's CRS home, ignoring case. A
                // missing file or any read or validation error gives false.
                boolean crsHomeChanged = false;

            // /etc/oracle/olr.loc is tried first, then /var/opt/oracle/olr.loc.
            File olrFile = new File(File.separator + "etc" + File.separator + "oracle" + File.separator + "olr.loc");
            if (!olrFile.exists()){
                TFACLogger.logger.debug("No OLR file found at : " + olrFile);
                olrFile = new File(File.separator + "var" + File.separator + "opt" + File.separator + "oracle" + File.separator + "olr.loc");
                if (!olrFile.exists()){
                	    TFACLogger.logger.debug("No OLR file found at : " + olrFile);
                        return false;
                }
            }

                        try(FileInputStream fin = new FileInputStream(olrFile)) {
                                java.util.Properties p = new java.util.Properties();
                                p.load(fin);
                                fin.close();
                                String olrCRSHome = Security.validate(p.getProperty("crs_home"),ValidateType.DIRECTORY);
                                TFACLogger.logger.debug("CRS HOME in OLR : " + olrCRSHome);
                                TFACLogger.logger.debug("CRS HOME in TFA : " + Properties.getCRSHome());
                                if (!olrCRSHome.trim().equalsIgnoreCase(Properties.getCRSHome())){
                                        TFACLogger.alertlogger.info("CRS HOME in OLR : " + olrCRSHome + " Does not Match CRS HOME in TFA : " + Properties.getCRSHome());
                                        crsHomeChanged = true;
                                }
                        } catch (FileNotFoundException fnfe) {
                                TFACLogger.logger.error("FileNotFoundException in hasCRSHomeChanged : " + fnfe.getMessage(), fnfe);
                        } catch (IOException ioe) {
                                TFACLogger.logger.error("IOException in hasCRSHomeChanged : " + ioe.getMessage(), ioe);
                        } catch (TFAValidationException e) {
                                TFACLogger.logger.error("TFAValidationException in hasCRSHomeChanged : " + e.getMessage(), e);
                }
                return crsHomeChanged;
        }

        /**
         * Check if the telemetry adapter client is running
         */
        public boolean isTARunning(){
                // Runs ps -ef through sh, drops the grep processes themselves, and matches
                // telemetry_adapter_client.py as a whole word, ignoring case; any matching output
                // means the adapter is running.
                Map<String, String[]> cmdMap = new HashMap<String, String[]>();
                Map<String, String> taMap = new HashMap<String,String>();
        String data=null;
        // Starts as true, so if the check throws, run will not try to start the adapter but may
        // try to stop it when telemetry is off.
        boolean taRunning = true;
        try{
                cmdMap.put("running",new String[]{HandlersUtil.getCommandLocation("sh"),
                "-c",HandlersUtil.getCommandLocation("ps") + " -ef | " + HandlersUtil.getCommandLocation("grep") + " -v grep | " + HandlersUtil.getCommandLocation("grep") + " -iw telemetry_adapter_client.py"});
            taMap = HandlersUtil.exec2Cmds(cmdMap, true);

            data = taMap.get("running");
            if((null != data)) {
                    data.replaceAll("\\s+","");
            } else {
                data = "";
            }
            // Null output was mapped to an empty string above, so both no output and a missing key
            // give false.
            if(0 >= data.length()) {
                taRunning = false;
            }
        }catch(Exception e){
                TFACLogger.logger.error("Exception in finding telemetry process status");
        }
        return taRunning;
    }

    
    /*
    * Stop the telemetry adapter when Telemetry is turned off.
    */
    public boolean stopTelemetryAdapter(){
        // Returns false only when the command cannot be started or its output cannot be read; the
        // command's exit status is not checked.
        boolean stopStatus = true;

                String stopCmd = Properties.getTFACtl();
        // The tfactl path and the telemetryadapterstop argument are joined into one string, which
        // Runtime.exec splits on whitespace into the command and its arguments.
        stopCmd += " telemetryadapterstop";
            
        TFACLogger.logger.info("Stopping Telemetry Adapter with : " + stopCmd);
            
        try {
            Process telAdapter = Runtime.getRuntime().exec(stopCmd);
            try (BufferedReader readBuffer = new BufferedReader(new InputStreamReader(telAdapter.getInputStream()))){
                    String out = null;
                    // Output is read until the process closes its standard output, so this call
                    // blocks while the stop command is still writing.
                    while ((out = readBuffer.readLine()) != null) {
                        TFACLogger.logger.info("Output : " + out);
                    }
                    TFACLogger.logger.info("Stopping Telemetry Adapter Completed");
            } catch (Exception e) {
                    TFACLogger.logger.error("Exception in Stopping Telemetry Adapter : " + e.getMessage());
                    stopStatus = false;
            }
        } catch (IOException ioe) {
            TFACLogger.logger.error("I/O Exception in TFAMonitor: " + ioe.getMessage());
            stopStatus = false;
        }
        return stopStatus;
    }

        /**
         * Check if ExternalConnectionAcceptor/ConnectionAcceptor is running on localhost or not
         */
        public boolean isCAListening(){
                // Connects to the local acceptor, sends "<address>:checkTFAMain" and reports true
                // if any reply line is exactly CheckOK.
                boolean isListening = false;
                String localhost = "127.0.0.1";
                String ipProp = Properties.publicIp == false ? localhost : (new Host()).getHostname().trim();
                String ping = ipProp + ":checkTFAMain";

                try (SSLSocket socket = SocketManager.getSecureSocketConnection(ipProp, Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)){
                        // When no SSL socket can be made, a plain socket to the same port decides
                        // the result. If that also fails, the method returns true, so an interface
                        // problem does not count toward a restart; if it connects, the port is
                        // open but SSL failed, and the result is false.
                        if (socket == null) {
                                Socket s = null;
                                try{
                                    s = new Socket(ipProp, Global.getSocketPort());
                                }catch(Exception e){
                                        //Ignore;
                                }
                                if (null == s){
                                    TFACLogger.logger.info("Failed to create normal socket. Check Interface");
                                    return true;
                                }
                    if (s != null && !s.isClosed()){
                            s.close();
                                }
                                TFACLogger.logger.info("Not able to create SSL socket");
                                return false;
                        }
                        try (PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                                        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                                out.println(ping);
                                String str;
                                // Reply lines are read until the server closes the stream, and
                                // CheckOK anywhere among them is enough.
                                while ((str = in.readLine()) != null) {
                                        TFACLogger.logger.debug("Server response - " + str);
                                        if (str.equals("CheckOK")) {
                                isListening = true;
                            }
                        }
                        in.close();
                        out.close();
                } catch (IOException e) {
                        TFACLogger.logger.error("IOException while reading Socket Streams : " + e.getMessage(), e);
                        }
                        if (!socket.isClosed()){
                            socket.close();
                        }
                } catch (UnknownHostException e) {
                        // An unknown host leaves the result false, which run counts as a failed
                        // check.
                        TFACLogger.logger.info("Unknown host - " + ipProp);
                } catch (IOException e) {
                        TFACLogger.logger.error("IOException while closing Socket  : " + e.getMessage(), e);
                }
                return isListening;
        }
}
