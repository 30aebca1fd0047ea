/*
 * Parses an orachk message and runs the matching OrachkManager call. Markers are cut from the
 * argument string first, and the remainder is split at the first _ARG_ into a command and its
 * value. Any other command starts a compliance run, which is forwarded first to other nodes when
 * they are named.
 */
package oracle.rat.tfa.handlers;

import java.io.PrintWriter;
import java.util.Arrays;

import oracle.rat.tfa.managers.OrachkManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Handles orachkmsg: <command>_ARG_<value> for runstatus, stop, status, stats and ibswitches,
 * otherwise compliance-check arguments, with the markers _USER_<user>, _RUN_AS_ROOT_ and
 * _NODE_<node,...|local>; the run itself reads _ENV_, _PAT_ and _PATH_.
 */
public class OrachkMessageHandler extends TFAMessageHandler {

  private String nonRootUser = null;
  private String actionArgs = null;
  private String nodes = null;
  private boolean runAsRoot = false;

  public OrachkMessageHandler(String actionHost, String args, PrintWriter pw) {
    super(actionHost, args, pw);
  }

  public void process() {
    String a = args;
    // _NODE_ is cut first, so everything after it is the node list; for example,
    // "-a_USER_grid_NODE_n1,n2" leaves nodes "n1,n2" and the string "-a_USER_grid".
    if (a.indexOf("_NODE_") != -1) {
      nodes = a.substring(a.indexOf("_NODE_") + 6);
      a = a.substring(0, a.indexOf("_NODE_"));
    }
    if (a.indexOf("_RUN_AS_ROOT_") != -1) {
      runAsRoot = true;
      a = a.replace("_RUN_AS_ROOT_", "");
    }
    if (a.indexOf("_USER_") != -1) {
      // A user set through setNonRootUser before process wins over the _USER_ marker, whose tail
      // is still cut off.
      if (nonRootUser == null) {
        nonRootUser = a.substring(a.indexOf("_USER_") + 6);
      }
      a = a.substring(0, a.indexOf("_USER_"));
    }
    actionArgs = a.trim();
    TFACLogger.logger.debug("OrachkMessageHandler args : " + actionArgs + ", user : " + nonRootUser + ", nodes : " + nodes);

    // A limit of 2 splits only at the first _ARG_, so "status_ARG_123" gives the command "status"
    // and the value "123"; stats and ibswitches need no value.
    String[] cmd = actionArgs.split("_ARG_", 2);
    PrintWriter out = printWriter;
    if (cmd.length == 2 && cmd[0].equals("runstatus")) {
      OrachkManager.updateStatusFile(new java.io.File(OrachkManager.getInstance().getOrachkExe()).getName(), cmd[1], nonRootUser);
    } else if (cmd.length == 2 && cmd[0].equals("stop")) {
      OrachkManager.stopOrachkProcess(cmd[1]);
    } else if (cmd.length == 2 && cmd[0].equals("status")) {
      OrachkManager.printOrachkProcess(cmd[1], out);
    } else if (cmd[0].equals("stats")) {
      OrachkManager.printOrachkProcessStats(out);
    } else if (cmd[0].equals("ibswitches")) {
      OrachkManager.runIBSwitches(out, nonRootUser, runAsRoot);
    } else {
      if (nodes != null && !nodes.equals("local")) {
        // The forwarded message carries the original arguments up to _NODE_ plus _NODE_local, so
        // receiving nodes run locally without forwarding again; this node runs as well.
        sendRequestToRemoteNode(actionHost + ":orachkmsg:" + args.substring(0, args.indexOf("_NODE_")) + "_NODE_local", Arrays.asList(nodes.split(",")));
      }
      int pid = OrachkManager.complianceRun(this);
      out.println("Orachk Process ID : " + pid);
    }
  }

  public void setNonRootUser(String nonRootUser) {
    this.nonRootUser = nonRootUser;
  }

  public String getNonRootUser() {
    return nonRootUser;
  }

  public String getActionArgs() {
    return actionArgs;
  }

  public String getEnvFile() {
    return null;
  }

  public boolean isRunAsRoot() {
    return runAsRoot;
  }

  public int getTimeout() {
    return -1;
  }
}
