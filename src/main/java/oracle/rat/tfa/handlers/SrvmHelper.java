/*
 * Refreshes the in-memory picture of CRS resources once each time CRS is found up, and resets for
 * the next cycle when it is found down. When CRS is up after a recorded shutdown, the method first
 * checks for a CRS blackout and either waits for it to end, refreshes at once after a release, or
 * sleeps a set number of minutes. It then empties the cached resource maps, queries CRS profiles
 * and then runtime state, and restarts four CRS handlers. The static flags below carry state
 * between calls, and the caller's state key in Global.dbUtlHandlerHash is set to "running" during
 * the work and cleared in the finally block.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.TFADbUtlRunnerThread;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.tfa.crs.SrvmHelperWrapper;
import oracle.tfa.crs.TfaCrsClientFactory;

public class SrvmHelper extends TFAQueryLucene implements TFAHandler{

  //Global variables
  private static boolean ranOneTime = false;
  /**
   * Raised when an active CRS blackout is found and kept across calls; a later call that finds no
   * blackout turns it into releasedCrsBlackout.
   */
  private static boolean crsBlackedOut = false;
  /**
   * One-shot flag: set when a blackout disappears and cleared by the next refresh, which then
   * skips the delay.
   */
  private static boolean releasedCrsBlackout = false;
  /**
   * Last blackout record found, with its reason prefixed "Virtual blackout (CRS restart): ";
   * isCrsBlackout is only ever set to true in this class.
   */
  public static Blackout.BlackoutInformation crsBlackoutInfo = null;
  public static boolean isCrsBlackout = false;

  /**
   * Expected to be called repeatedly; state is the key under which this run is marked in
   * Global.dbUtlHandlerHash.
   */
  public static void execute(String state) {
    TFACLogger.logger.debug("SrvmHelper crsmon running SrvmHelper ...");
    //Reset
    if(Global.isTfaDbUtlCrsOff() || (Properties.getCRSHome() != null && !Utilities.isCRSRunning())) {
      ranOneTime = false;
    }
    // After one successful refresh, later calls return here until the reset above fires.
    if(ranOneTime) {
      return;
    }
    DateFormat dateFormat = new SimpleDateFormat("ss");
    int secs = 0;
    SrvmHelperWrapper srvmHelper;
    //Only run within the first 30 seconds of the current minute
    int seconds = Integer.parseInt(dateFormat.format(new Date()));
    try {
      if((seconds >= secs && seconds <= 30)) {

        Global.dbUtlHandlerHash.put(state, "running");

        // All three conditions must hold for a refresh; otherwise the else branch below records
        // CRS as down.
        if((!Global.isTfaDbUtlCrsOff() && Properties.getCRSHome() != null && Utilities.isCRSRunning())) {
          srvmHelper = TfaCrsClientFactory.srvmHelper(Properties.getCRSHome());

          // The blackout check and delay run only while the shutdown flag is set, which the down
          // branch below sets.
          if(Global.isTfaDbUtlCrsShutdown()) {

            //Check if crs is blacked out
            Blackout.BlackoutInformation crsBl = Blackout.getNonExpiredAvailabilityEventByTarget("CRS", "ALL", Global.myhostname);
            Date eventStartDate = null;
            Date eventEndDate = null;
            String crsComments = null;

            if(crsBl != null) {
              eventStartDate = crsBl.getStartDate();
              eventEndDate = crsBl.getEndDate();
              crsComments = "Target Type " +  crsBl.getTargetType() + " : Target " +
                  crsBl.getTarget() + " - " + crsBl.getReason();
              crsBlackoutInfo = crsBl;
              crsBlackoutInfo.setReason("Virtual blackout (CRS restart): "  + crsBlackoutInfo.getReason());
              isCrsBlackout = true;
              TFACLogger.logger.debug("SrvmHelper crsmon info " + crsBl.getTargetType() + " " + crsBl.getTarget());
              TFACLogger.logger.debug("SrvmHelper crsmon info comments " + crsComments + " " + crsBl.getEvent() +
                  " " + crsBl.getReason());
              TFACLogger.logger.debug("SrvmHelper crsmon eventStartDate " + eventStartDate + ", eventEndDate " + eventEndDate);
              TFACLogger.logger.debug("SrvmHelper crsmon isActive " + crsBl.isActive());
              // crsBlackedOut is only raised here; a record found but not active leaves it as it
              // was.
              if(crsBl.isActive()) {
                crsBlackedOut = true;
              }
            }else {
              if(crsBlackedOut) {
                releasedCrsBlackout = true;
                crsBlackedOut = false;
                TFACLogger.logger.info("SrvmHelper crsmon blackout was released.");
              }else {
                TFACLogger.logger.info("SrvmHelper crsmon no blackout found.");
              }
            }
            // Three outcomes: an active blackout returns without refreshing (ranOneTime stays
            // false, so a later call tries again); a just-released blackout refreshes at once; no
            // blackout sleeps for tfaDbUtlCrsProfileDelay minutes first.
            if(crsBlackedOut) {
              TFACLogger.logger.info("SrvmHelper crsmon we will refresh when the blackout ends/is removed. Waiting ...");
              return;
            }else if(releasedCrsBlackout){
              TFACLogger.logger.info("SrvmHelper crsmon blackout was set, recently released. ");
              releasedCrsBlackout = false;
            }else {
              TFACLogger.logger.info("SrvmHelper crsmon blackout is not set, will refresh after delay");
              TFACLogger.logger.info("SrvmHelper crsmon delaying for " + Global.tfaDbUtlCrsProfileDelay + " minutes ...");
              TimeUnit timeunitP = TimeUnit.MINUTES;
              try {
                // This blocks the handler thread for the whole delay. An interrupt cuts the delay
                // short and the refresh is left for a later run.
                timeunitP.sleep(Global.tfaDbUtlCrsProfileDelay);    // Delay after last detected CRS down
              } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
              }
            }
            TFACLogger.logger.info("SrvmHelper crsmon will refresh profiles now.");

            //Clear the inMem CRS resource structures
            ArrayList<String> pList = new ArrayList<String>(Arrays.asList(new String[] {
                "ora.service.type",
                "ora.listener.type",
                "ora.asm_listener.type",
                "ora.scan_listener.type",
                "ora.leaf_listener.type",
                "ora.database.type",
                "ora.asm.type",
                "ora.diskgroup.type",
                "asm_instance",
                "asm_diskgroup",
                "db_instance"}));
            // Each listed type gets an empty map, so resources cached before the restart are
            // dropped before the queries below refill them.
            for (Iterator iterator = pList.iterator(); iterator.hasNext();) {
              String type =  (String) iterator.next();
              TelemetryHandler.setCrsResHash(type, new HashMap<String, HashMap<String, String>>());
            }

            TFACLogger.logger.info("SrvmHelper crsmon cleaned inMem structures.");
          }

          TFACLogger.logger.debug("SrvmHelper querycrs crsmon, crsHome = " + Properties.getCRSHome());

          //If detected that CRS came UP but not refreshed lucene
          if(Global.isTfaDbUtlCrsShutdown()) {
            TFACLogger.logger.info("SrvmHelper Handler querycrs crsmon, tfaDbUtlFreshRestartInProgress=true");
            Global.setTfaDbUtlFreshRestartInProgress(true);
          }

          // Handlers are cleared and the event viewer paused, then profiles ("-f") are queried
          // before runtime state ("-v"), each followed by its own flag.
          TFACLogger.logger.info("SrvmHelper Handler querycrs crsmon, setCrsRefreshPause=true");
          Global.clearCrsHandlers();
          Global.setPauseEventViewer(true);

          //Query the CRS profiles first
          srvmHelper.queryCrs(Properties.getCRSHome(), "-f");
          Global.setTfaDbUtlCrsProfileRan(true);
          TFACLogger.logger.info("SrvmHelper Handler querycrs crsmon, CRSCTL_PROFILE_FLAG");

          //Then query the CRS runtime state
          srvmHelper.queryCrs(Properties.getCRSHome(), "-v");
          Global.setTfaDbUtlCrsRuntimeRan(true);
          TFACLogger.logger.info("SrvmHelper Handler querycrs crsmon, CRSCTL_RUNTIME_FLAG");

          // Set only after both queries return; an exception in either leaves it false, so the
          // next call inside the window retries.
          ranOneTime = true;

          Global.setTfaDbUtlCrsShutdown(false);

          //Re-run the CRS related handlers
          Global.removeDbUtlHandlerHash("crs_resource");
          Global.removeDbUtlHandlerHash("asm_instance");
          Global.removeDbUtlHandlerHash("db_instance");
          Global.removeDbUtlHandlerHash("asm_diskgroup");

          TFADbUtlRunnerThread.runHandler("crs_resource");
          TFADbUtlRunnerThread.runHandler("asm_instance");
          TFADbUtlRunnerThread.runHandler("db_instance");
          TFADbUtlRunnerThread.runHandler("asm_diskgroup");

          TFACLogger.logger.info("SrvmHelper crsmon running CRS related handlers.");
          TFACLogger.handlerlogger.info("SrvmHelper released srvmHelper");

        }else {
          TFACLogger.handlerlogger.info("SrvmHelper crsmon completed, CRS is down.");
          TFACLogger.handlerlogger.info("SrvmHelper crsmon, crsoff=" + Global.isTfaDbUtlCrsOff());
          // The down branch clears both query flags, the handler entries and the fresh-restart
          // flag, and raises the shutdown flag so the next up call goes through the blackout and
          // delay path.
          Global.setTfaDbUtlCrsProfileRan(false);
          Global.setTfaDbUtlCrsRuntimeRan(false);
          //If its shut down and an entry is set for a CRS Handler, remove it here.
          Global.removeDbUtlHandlerHash("crs_resource");
          Global.removeDbUtlHandlerHash("asm_instance");
          Global.removeDbUtlHandlerHash("db_instance");
          Global.removeDbUtlHandlerHash("asm_diskgroup");

          TFACLogger.handlerlogger.info("SrvmHelper crsmon, cleaned up Handler hash.");
          Global.setTfaDbUtlFreshRestartInProgress(false);
          Global.setTfaDbUtlCrsShutdown(true);
          Global.setTfaDbUtlCrsProfileCycle(0);
        }
      }
    }catch(Exception e) {
      // With a null message the stack trace goes to standard error instead of the handler log.
      if(e.getMessage() != null) {
        TFACLogger.handlerlogger.error("Exception in SrvmHelper : " + e.getMessage());

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        String errMsg = sw.toString();
        TFACLogger.handlerlogger.error("SrvmHelper stacktrace " + errMsg);

      }else {
        TFACLogger.handlerlogger.error("Exception in SrvmHelper.");
        e.printStackTrace();
      }
    } finally {
      // Runs on every path, including the early returns and calls outside the 30-second window, so
      // the state entry never stays "running".
      Global.dbUtlHandlerHash.put(state, "");
    }
  }
}
