/*
 * Sends one-line text requests over SSL sockets to other nodes in the cluster and, on the main
 * path, reads each node's reply until it sees a status line. The single-node overload and the
 * whole-cluster overload both pass their work to the list-taking performActionsInRemoteNodes. That
 * method checks the target list, builds a "localhost:action[:json]" request, skips the local host
 * and merges the result from each node into one status string. sendRequest writes a message
 * without reading any reply. It sends to one node, or to every cluster node except the local one.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;

public class RemoteUtil {
  public static String performActionsInNode(String jsonString, PrintWriter printWriter,
      String actionName, String successMsgStart, String failureMsgStart, boolean printOtherLines,
      String nodeToPerformAction) {

    // Wraps the single name in a one-element list, so passing "all" here still expands to the
    // whole cluster downstream.
    List<String> listOfHostsToPerformAction = Arrays.asList(nodeToPerformAction);

    return performActionsInRemoteNodes(jsonString, printWriter, actionName, successMsgStart,
        failureMsgStart, printOtherLines, listOfHostsToPerformAction);
  }

  public static String performActionsInRemoteNodes(String jsonString,
      PrintWriter printWriter, String actionName, String successMsgStart,
      String failureMsgStart, boolean printOtherLines) {
    // Targets every host that TFAHost reports; the local host is still skipped in the send loop.
    List<String> listOfHostsInCluster = TFAHost.getHostsInTFA();

    return performActionsInRemoteNodes(jsonString, printWriter, actionName,
        successMsgStart, failureMsgStart, printOtherLines, listOfHostsInCluster);
  }

  /**
   * Returns "SUCCESS", "FAILED", or the last status line read before the first failure; a node
   * whose stream ends without a status line changes nothing.
   */
  public static String performActionsInRemoteNodes(String jsonString,
      PrintWriter printWriter, String actionName, String successMsgStart,
      String failureMsgStart, boolean printOtherLines, List<String> listOfHostsToPerformAction) {
    SSLSocket pickupSocket = null;
    String collectionStatus = "SUCCESS";
    boolean failed = false;
    String localHostname = (new Host()).getHostname().trim();
    String host = null;
    List<String> listOfHostsInCluster = TFAHost.getHostsInTFA();

    // Duplicates collapse in the set, so a smaller set reveals a repeated name: [n1, n2, n1] gives
    // set size 2 against list size 3 and is rejected.
    Set<String> hostSet = new HashSet<String>(listOfHostsToPerformAction);

    // If list of hosts supplied for action is null or 
    //    If number of Hosts after performing set operation is less than the list supplied
    //    OR : If Input listOfHostsToPerformAction contains all => "all"  but size > 1 
    //    OR : If listOfHostsToPerformAction doesn't begin with all => "all" but contains all
    if (listOfHostsToPerformAction == null 
        || (listOfHostsToPerformAction != null && hostSet.size() < listOfHostsToPerformAction.size())
        || (hostSet.contains("all") && listOfHostsToPerformAction.size() > 1)
        || (hostSet.contains("all") && !listOfHostsToPerformAction.get(0).equalsIgnoreCase("all"))) { 
      // No node has been contacted yet; lists such as [all, n1] or [n1, all] end here.
      return "FAILED";
    }

    try {
      if (!hostSet.contains("all")) {
        for (String aHost : listOfHostsToPerformAction) {
          // The match is case-sensitive against the cluster list, and one unknown name aborts the
          // whole call before any connection is made.
          if (!listOfHostsInCluster.contains(aHost)) {
            host = aHost;
            // host keeps the bad name for the log message in the outer catch, which sets the
            // status to "FAILED".
            throw new UnknownHostException("Don't know about host : " + aHost);
          }
        }
      } else {
        // "all" is replaced by the full cluster list, and the loop below still skips the local
        // host.
        listOfHostsToPerformAction = listOfHostsInCluster;
      }

      BufferedReader in = null;
      PrintWriter pw = null;
      String remoteRequest = null;
      // For local host n1 and action "collect", the request looks like n1:collect:{...}, or
      // n1:collect when there is no JSON.
      if (jsonString != null) {
        remoteRequest = localHostname + ":" + actionName.trim() + ":" + jsonString;
      } else {
        remoteRequest = localHostname + ":" + actionName.trim();
      }

      for (String aHost : listOfHostsToPerformAction) {
        // The local host is compared case-insensitively and never gets a socket request.
        if (!aHost.equalsIgnoreCase(localHostname)) {
          host = aHost;
          TFACLogger.logger.debug("Making Socket connection to : " + aHost);

          try {
            pickupSocket = SocketManager.getSecureSocketConnection(aHost.trim(),
                Global.getSocketPort(),
                Properties.trustStore,
                Properties.trustStorePassword);

            // A null socket counts as a refused connection: the failure is recorded and the loop
            // moves on to the next host.
            if (pickupSocket == null) {
              printWriter.println("Connection refused! " + aHost);
              TFACLogger.logger.info("Connection refused! when trying to connect to " + aHost);
              // Only the first failure writes the status, so a failure line from an earlier node
              // is not overwritten.
              if (!failed) {
                collectionStatus = "FAILED";
              }
              failed = true;
              continue;
            }

            try {
              pw = new PrintWriter(pickupSocket.getOutputStream(), true);
              in = new BufferedReader(new InputStreamReader(pickupSocket.getInputStream()));

              pw.println(remoteRequest);

              String responseLine;
              // Lines are read until the first status line: "DONE" or a line that starts with the
              // trimmed success or failure prefix. Other lines are echoed to the caller only when
              // printOtherLines is set.
              while ((responseLine = in.readLine()) != null) {
                if (responseLine.equals("DONE") 
                    || responseLine.startsWith(successMsgStart.trim()) 
                    || responseLine.startsWith(failureMsgStart.trim())) {
                  TFACLogger.logger.debug("RemoteUtil: Status from " + aHost + " : " + responseLine);
                  // While nothing has failed, each node's status line replaces the last one. For
                  // n1 "DONE", then n2 with a failure line, then n3 "DONE", the call returns n2's
                  // line.
                  if (!failed) {
                    collectionStatus = responseLine;
                  }
                  // Only a line with the failure prefix marks the run as failed; "DONE" and
                  // success lines do not.
                  if (!responseLine.equals("DONE") && !responseLine.startsWith(successMsgStart.trim())) {
                    failed = true;
                  }
                  break;
                } else if (printOtherLines) {
                  printWriter.println(responseLine);
                }
              }
              in.close();
              pw.close();
            } catch (IOException ioException) {
              // A stream error is logged only, and this node's outcome leaves the status
              // unchanged.
              TFACLogger.logger.error("IOException while writing to Socket Stream : " + ioException.getMessage(), ioException);
            }

            if (pickupSocket != null && !pickupSocket.isClosed()) {
              pickupSocket.close();
            }

          } catch (IOException ioException) {
            TFACLogger.logger.error("IOException while closing Socket : " + ioException.getMessage(), ioException);
          } finally {
            // Closes the socket again on every path, including when an exception skipped the
            // earlier close.
            try {
              if (pickupSocket != null)
                pickupSocket.close();
            } catch (IOException ioException) {
              TFACLogger.logger.error("IOException while closing Socket : " + ioException.getMessage(), ioException);
            }
          }
        }
      }
    } catch (UnknownHostException uhException) {
      TFACLogger.logger.error("Don't know about host: " + host);
      collectionStatus = "FAILED";
    } catch (IOException ioException) {
      TFACLogger.logger.error("Couldn't get I/O for the connection to Host : " + host, ioException);

      TFACLogger.logger.error("Node " + host + " was restarted when performing remote actions.");
    }
    return collectionStatus;
  }

  /**
   * Broadcasts to every cluster host whose name differs, ignoring case, from the local hostname.
   */
  public static void sendRequest(String message) {
    String localHostname = (new Host()).getHostname().trim();
    List<String> listOfRemoteHosts = TFAHost.getHostsInTFA();
    for (String aHost : listOfRemoteHosts) {
      if (!aHost.equalsIgnoreCase(localHostname))
        sendRequest(aHost, message);
    }
  }

  /**
   * Writes the message as one line and closes the stream without reading a reply. A null socket
   * returns silently, and I/O errors are logged, not thrown.
   */
  public static void sendRequest(String remoteHost, String message) {
    TFACLogger.logger.debug("Remote Request : " + message + " to " + remoteHost);

    try {
      SSLSocket pickupSocket = SocketManager.getSecureSocketConnection(remoteHost.trim(),
          Global.getSocketPort(),
          Properties.trustStore,
          Properties.trustStorePassword);

      if (pickupSocket == null)
        return;

      try {
        PrintWriter pw = new PrintWriter(pickupSocket.getOutputStream(), true);
        pw.println(message);
        pw.close();
      } catch (IOException ioException) {
        TFACLogger.logger.error("IOException while writing to Socket Streams : " + ioException.getMessage(), ioException);
      }

      if (!pickupSocket.isClosed())
        pickupSocket.close();

    } catch (IOException ioException) {
      TFACLogger.logger.error("IOException in sending register Exadata Dom0 request to remote host " + remoteHost, ioException);
    }
  }
}
