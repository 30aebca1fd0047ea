/*
 * Starts one ConnectionAcceptor over SSL, shared by every test in the class. Before that, it
 * generates certificates with a shell script into a temp home and points Properties at that home's
 * trust store, cookie file and db. Each request opens a new SSL socket, writes its lines and reads
 * until the server closes, so a reply is the whole list of lines sent back. Lines have the form
 * host:command:args. The tests cover the health check, the refusal of an unknown host unless the
 * cookie line comes first or the host is the registered TFA node, and the queuing of remote
 * monitor status.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.Utilities;

/**
 * Requests to the SSL acceptor as peers and the local root client send them.
 */
class MessageHandlerTest {
  static ConnectionAcceptor acceptor;
  static String myHost = new Host().getHostname().trim();

  @BeforeAll
  static void start() throws Exception {
    Path home = Files.createTempDirectory("tfahome");
    Files.createDirectories(home.resolve("db"));
    // Output is discarded and only the exit code is checked next, so a failing script shows up as
    // a non-zero exit value, not as its messages.
    Process certs = new ProcessBuilder("sh", "stubs/tfactl/generatecerts.sh", home.toString(),
        System.getProperty("java.home"), "0").redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertEquals(0, certs.waitFor());
    Properties.dataDir = home.toString();
    Properties.internalDir = home.resolve("internal").toString();
    Properties.dbHome = home.resolve("db").toFile();
    Properties.cookiesFile = home.resolve("internal/.cookies").toString();
    Properties.trustStore = home.resolve("client.jks").toString();
    // The password comes from the ssl.properties file the script wrote, so this read must come
    // after waitFor.
    Properties.trustStorePassword = Utilities.getpropertyValue("clientTrustStorePass",
        home.resolve("internal/ssl.properties").toString());
    // Registering the local host as a TFA node is what lets the test at the myHost request get an
    // answer without sending the cookie.
    new TFAHost(myHost, "", "", home.toString()).store();
    // The acceptor is built with port 0, and send always asks getPort instead of assuming a fixed
    // number.
    acceptor = new ConnectionAcceptor(0);
    acceptor.start();
  }

  @AfterAll
  static void stop() {
    acceptor.stopListening();
  }

  static List<String> send(String... lines) throws Exception {
    List<String> reply = new ArrayList<String>();
    try (SSLSocket socket = SocketManager.getSecureSocketConnection("localhost", acceptor.getPort(),
        Properties.trustStore, Properties.trustStorePassword);
        PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
      for (String line : lines) {
        out.println(line);
      }
      String line;
      // readLine returns null only at end of stream, so send blocks until the acceptor closes the
      // connection.
      while ((line = in.readLine()) != null) {
        reply.add(line);
      }
    }
    return reply;
  }

  @Test
  void checkTFAMainAnswersCheckOKOverSSL() throws Exception {
    assertEquals(List.of("CheckOK", "DONE"), send("127.0.0.1:checkTFAMain"));
  }

  @Test
  void aCommandOutsideTheSecureListNeedsATFANodeOrTheCookie() throws Exception {
    assertEquals(List.of("Request refused for host : outsider", "FAIL"), send("outsider:isCollectionRunning:c0"));
    // The cookie file's contents are sent verbatim as the first line, ahead of the refused
    // request, and that turns the refusal into an answer.
    assertEquals(List.of("false"), send(Files.readString(Path.of(Properties.cookiesFile)), "outsider:isCollectionRunning:c0"));
    assertEquals(List.of("false"), send(myHost + ":isCollectionRunning:c0"));
  }

  @Test
  void remotediagmonitorQueuesTheStatusForTheRemoteCollectionMonitor() throws Exception {
    send(myHost + ":remotediagmonitor:c1:Completed");
    // poll takes the head of the c1 queue, so the status of the single request sent above is the
    // entry checked; the host moves ahead of the status in the queued text.
    assertEquals("remotediagmonitor:" + myHost + ":Completed", Global.remoteColMessages.get("c1").poll());
  }
}
