/*
 * Abstract base for handlers of command messages, holding the target host, the raw argument string
 * and the writer used for replies. The process hooks here only write debug lines, and subclasses
 * override them. Messages are sent to other cluster nodes over an SSL socket on the global socket
 * port, and the local host is always skipped.
 */
package oracle.rat.tfa.handlers;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public abstract class TFAMessageHandler {
  /**
   * Matches a colon that is not immediately followed by a backslash; splitting "a:b:\c" with it
   * gives "a" and "b:\c".
   */
  protected String TFAARGSEP = ":(?!\\\\)";        // : delimter without preceding \
  protected String actionHost = null;
  protected String args = null;
  protected PrintWriter printWriter = null;
  
  public TFAMessageHandler() {
    
  }
  
  public TFAMessageHandler(String actionHost, String args, PrintWriter pw) {
    this.actionHost = actionHost;
    this.args = args;
    this.printWriter = pw;
  }
  
  public void process() {
    TFACLogger.logger.debug("Process");
  }
    
  void preProcess () {
    TFACLogger.logger.debug("preProcess");
  }
    
  void processCommand() {   
    TFACLogger.logger.debug("processCommand");
  }
    
  void postProcess() {
    TFACLogger.logger.debug("postProcess");
  }
  
  public void setArgs(String data) {
    this.args = data;
  }
  
  public String getArgs() {
    return this.args;
  }

  public void setPrintWriter(PrintWriter data) {
    this.printWriter = data;
  }
  
  public PrintWriter getPrintWriter() {
    return this.printWriter;
  }
  
  public void setActionHost(String data) {
    this.actionHost = data;
  }
  
  public String getActionHost() {
    return this.actionHost;
  }
  
  public void sendRequestToRemoteNode(String message, List<String> nodes){
    // Each node is sent to separately, and a failure on one node is logged inside the single-node
    // overload without stopping the rest.
    nodes.forEach(node -> {
      this.sendRequestToRemoteNode(message, node);
    });

  }
  public void sendRequestToRemoteNode(String message, String node) {
    String localHostname = new Host().getHostname().trim();
    // A null node, or one equal to the local host name ignoring case, is skipped, so passing a
    // node list that includes this host does not send the message to itself.
    if (node == null || localHostname.equalsIgnoreCase(node)) {
      return;
    }

    TFACLogger.logger.debug("Sending Request to Node : " + node);
    TFACLogger.logger.debug("Making Socket connection to : " + node);
    // Try-with-resources closes the socket on every path; a null socket from SocketManager is
    // logged and nothing is sent.
    try (SSLSocket sslsocket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
      if (sslsocket == null) {
        TFACLogger.logger.debug("Failed to Connect to " + node);
        return;
      }

      // With autoflush, println sends the message followed by a line separator at once. Closing
      // this writer also closes the socket's stream, which closes the socket.
      try (PrintWriter out = new PrintWriter(sslsocket.getOutputStream(), true)) {
        out.println(message);
      } catch (IOException e) {
        TFACLogger.logger.error("IOException in getOutputStream : " + e.getMessage(), e);
      }

      if (!sslsocket.isClosed()) {
          sslsocket.close();
      }
    }
    catch(IOException ex) {
      TFACLogger.logger.error("IOException in sendRequestToRemoteNode : " + ex.getMessage(), ex);
    }

  }
}
