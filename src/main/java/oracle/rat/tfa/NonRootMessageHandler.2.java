package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Sends requests to other TFA nodes over SSL sockets: one request line goes out, then reply lines
 * are read until a terminator line or the end of the stream.
 */
public class NonRootMessageHandler implements Runnable {

  /**
   * This method is used to process a rat command on all remote nodes 
   * @param out PrintWriter  
   * @param request to be sent to the remote nodes
   */
  private void processRequestOnRemoteNodes(final PrintWriter out, final String request) {
    processRequestOnRemoteNodes(out, request, null, true);
  }
  
  /**
   * This method is used to process a rat command on all remote nodes
   * @param out PrintWriter  
   * @param request to be sent to the remote nodes
   * @param nodeList nodes to send the request to, all TFA hosts when null
   */
  private void processRequestOnRemoteNodes(final PrintWriter out, final String request,  final List<String> nodeList) {
    processRequestOnRemoteNodes(out, request, nodeList, true);
  }
  
  
  /**
   * This method is used to process a rat command on all remote nodes
   * @param out PrintWriter receiving the remote output
   * @param request to be sent to the remote nodes
   * @param nodeList nodes to send the request to, all TFA hosts when null
   * @param echo flag - to print the remote output to out
   */
  private void processRequestOnRemoteNodes(final PrintWriter out, final String request,  final List<String> nodeList, final boolean echo) {

    String hostName = (new Host()).getHostname().trim();

    TFACLogger.logger.debug("Remote Request : " + request);

    List<String> nodes = nodeList;

    if (nodeList == null) {
      // A null list means every TFA host. An empty list sends nothing.
      nodes = TFAHost.getHostsInTFA();
    }

    // The local host is skipped, and the name comparison ignores case.
    for (final String node : nodes) {
      // Send request to all the nodes other than itself
      if (node.equalsIgnoreCase(hostName) == false) {
        // Store the connection
        TFACLogger.logger.debug("Making Socket connection to : " + node);


        // The socket is closed by try-with-resources even when an exception is thrown. A null
        // socket means the connection could not be opened.
        try (final SSLSocket socket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
          if (socket == null) {
            TFACLogger.logger.error("Failed to connect to Node : " + node);
            if (echo)
              out.println("Connection refused!" + node);
          } else {
            try (final PrintWriter remoteOut = new PrintWriter(socket.getOutputStream(), true); final BufferedReader remoteReponse = new BufferedReader(new InputStreamReader(socket.getInputStream()));) {
              // Send request to remote node
              remoteOut.println(request);
              String resultLine;
              while ((resultLine = remoteReponse.readLine()) != null) {
                TFACLogger.logger.trace(node + " : " + resultLine);
                // The reply ends at a line equal to "DONE" or starting with "SUCCESS" or "FAIL".
                // The terminator line itself is never echoed.
                if (resultLine.equals("DONE") || resultLine.startsWith("SUCCESS") || resultLine.startsWith("FAIL")) {
                  break;
                }
                // With echo off, the reply is still read up to its terminator, only not printed.
                if (echo)
                  out.println(resultLine);
              }
              remoteReponse.close();
              remoteOut.close();
            } catch (IOException ioe) {
              TFACLogger.logger.error("IOException in processRequestOnRemoteNodes : " + ioe.getMessage(), ioe);
            }
            if (!socket.isClosed()) {
              socket.close();
            }
          }
        } catch (final IOException ioe) {
          // A failure on one node is logged and the loop goes on to the next node.
          TFACLogger.logger.error("IOException in processRequestOnRemoteNodes on Node : " + node, ioe);
        }

      }
    }
  }
  
  
  
  /**
   * This method is used to process a rat command on one remote node
   * @param node to send the request to
   * @param out PrintWriter receiving the remote output
   * @param request to be sent to the remote node
   */
  private void processRequestOnRemoteNode(final String node, final PrintWriter out, final String request) {

    String resultLine;
    TFACLogger.logger.debug("Remote Request : " + request);

    // For a null node nothing is sent and nothing is written to out.
    if (node != null) {
      // Store the connection
      TFACLogger.logger.debug("Making Socket connection to : " + node);

      try (final SSLSocket socket = SocketManager.getSecureSocketConnection(node, Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
        if (socket == null) {
          TFACLogger.logger.error("Failed to connect to Node : " + node);
          out.println("Connection refused!" + node);
        } else {
          try (final PrintWriter remoteOut = new PrintWriter(socket.getOutputStream(), true); final BufferedReader remoteReponse = new BufferedReader(new InputStreamReader(socket.getInputStream()));) {
            // Send request to remote node
            remoteOut.println(request);
            while ((resultLine = remoteReponse.readLine()) != null) {
              if (resultLine != null && resultLine.equals("DONE")) {
                break;
              }
              // Unlike the multi-node loop, only a "FAILED" prefix ends the reply here. A line
              // starting with "FAIL" but not "FAILED" is printed.
              if (resultLine.startsWith("SUCCESS") || resultLine.startsWith("FAILED")) {
                break;
              }
              out.println(resultLine);
            }

            remoteReponse.close();
            remoteOut.close();
          } catch (IOException ioe) {
            TFACLogger.logger.error("IOException in processRequestOnRemoteNodes : " + ioe.getMessage(), ioe);
          }
          if (!socket.isClosed()) {
            socket.close();
          }
        }
      } catch (final IOException ioe) {
        TFACLogger.logger.error("IOException in processRequestOnRemoteNodes on Node : " + node, ioe);
      }
    }
  }
  
  /**
   * This method is used to process a String rat command on one remote node
   * @param node to send the request to
   * @param request to be sent to the remote node
   * @return the concatenated remote output
   */
  private String processRequestOnRemoteNode(final String node, final String request) {

    String resultLine;
    // Stays "" for a null node or after an I/O error. "CONNECTION REFUSED" is returned only when
    // no socket could be opened.
    String str = "";
    TFACLogger.logger.debug("Remote Request : " + request);

    if (node != null) {
      // Store the connection
      TFACLogger.logger.debug("Making Socket connection to : " + node);

      try (final SSLSocket socket = SocketManager.getSecureSocketConnection(node, Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
        if (socket == null) {
          TFACLogger.logger.error("Failed to connect to Node : " + node);
          str = "CONNECTION REFUSED";
          return str;
        } else {
          try (final PrintWriter out = new PrintWriter(socket.getOutputStream(), true); final BufferedReader remoteReponse = new BufferedReader(new InputStreamReader(socket.getInputStream()));) {
            // Send request to remote node
            out.println(request);
            while ((resultLine = remoteReponse.readLine()) != null) {
              if (resultLine != null && resultLine.equals("DONE")) {
                break;
              }
              if (resultLine.startsWith("SUCCESS") || resultLine.startsWith("FAILED")) {
                break;
              }
              // Lines are joined with no separator, so the replies "a" and "b" give "ab".
              str += resultLine;
            }
            remoteReponse.close();
            out.close();
          } catch (IOException ioe) {
            TFACLogger.logger.error("IOException in processRequestOnRemoteNodes : " + ioe.getMessage(), ioe);
          }
          if (!socket.isClosed()) {
            socket.close();
          }
        }
      } catch (final IOException ioe) {
        TFACLogger.logger.error("IOException in processRequestOnRemoteNodes on Node : " + node, ioe);
      }
    }
    return str;
  }

  
  /*
   * This method checks whether a secure socket connection to the node can be opened
   * @param node host name
   */
  private boolean pingHost(final String node) {
    boolean remoteNodeReachable = false;
    try (final SSLSocket remoteSocket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {

      if (remoteSocket != null) {
        remoteNodeReachable = true;
        remoteSocket.close();
      }
    } catch (final IOException ioe) {
      TFACLogger.logger.error("IOException in pingHost : " + ioe.getMessage(), ioe);
    }
    return remoteNodeReachable;
  }
  
  
  /**
   * Check file is exist and then delete
   * @param filename
   */
  private void checkAndRemoveFile(final File filename) {
    // A null or missing file is ignored, and the result of delete is not checked.
    if (filename != null && filename.exists()) {
      try {
        filename.delete();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  
  /**
   * Sends "<localhost>:checkTFAStatus:" to every TFA host except this one and echoes the replies.
   */
  private void checkTFAMainInAllNodes(final PrintWriter out) {

    String hostName = (new Host()).getHostname().trim();

    String request = hostName + ":checkTFAStatus:";
    processRequestOnRemoteNodes(out, request);
  }

  
  /**
   * Returns the last line of .pidfile. Returns null when the file is empty, missing or unreadable.
   */
  private String getPidOfTFAMain() {
    String pid = null;
    try (final BufferedReader in = new BufferedReader(new FileReader(Properties.internalDir + File.separator + ".pidfile"))) {
      String currentLine;

      while ((currentLine = in.readLine()) != null) {
        TFACLogger.logger.debug("Inside getPidOfTFAMain : " + currentLine);
        pid = currentLine;
      }
    } catch (final IOException ioe) {
      TFACLogger.logger.error("IOException in getPidOfTFAMain : " + ioe.getMessage(), ioe);
    }

    return pid;
  }

  
  /**
   * Scope "" or "local" sends nothing remote. "all" means every TFA host. Any other value is a
   * comma-separated node list. The scope must not be null.
   */
  private void dumpDirectoriesInNodes(final PrintWriter out, final String scope, final String dir, final String type, final String since) {
    String hostName = (new Host()).getHostname().trim();

    String command = hostName + ":printdirectories:" + dir + ":" + type + ":" + since;
    List<String> nodes = new ArrayList<String>();

    if (!scope.equals("") && !scope.equals("local")) {
      if (scope.equals("all")) {
        nodes.addAll(TFAHost.getHostsInTFA());
      } else {
        // Names are trimmed, so "n1, n2" gives [n1, n2].
        for (String node : scope.split(",")) {
          nodes.add(node.trim());
        }
      }
    }
    // The list is never null here, so an empty scope does not fall back to all hosts.
    processRequestOnRemoteNodes(out, command, nodes);
  }

}
