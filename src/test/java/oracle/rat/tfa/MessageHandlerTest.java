/*
 * Starts a ConnectionAcceptor over SSL, with certificates made by a stub script, then sends it
 * line-based requests and checks the replies and their side effects in Global, in files and in the
 * store. Setup points Properties at a temp home, writes a fake tfactl that prints the caller's
 * user and arguments, and registers this host as a TFAHost. All tests share one acceptor, which is
 * stopped after the last test. Requests take the form sender:command:args; fromPeer first sends
 * the cookie file's content, so a sender named "peer", outside the node list, is accepted.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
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
    // The script gets the home, the JDK home and "0"; its output is discarded and it must exit 0.
    Process certs = new ProcessBuilder("sh", "stubs/tfactl/generatecerts.sh", home.toString(),
        System.getProperty("java.home"), "0").redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertEquals(0, certs.waitFor());
    Properties.dataDir = home.toString();
    Properties.internalDir = home.resolve("internal").toString();
    Properties.dbHome = home.resolve("db").toFile();
    Properties.cookiesFile = home.resolve("internal/.cookies").toString();
    Properties.trustStore = home.resolve("client.jks").toString();
    Properties.configPropertiesFile = home.resolve("internal/config.properties").toString();
    Files.writeString(Path.of(Properties.configPropertiesFile), "port=0\n");
    Properties.tfactl = home.resolve("tfactl").toString();
    Properties.inventoryXMLFile = home.resolve("inventory.xml").toString();
    Files.writeString(home.resolve("tfactl"), "#!/bin/sh\necho \"$(id -un) ran $*\"\n");
    home.resolve("tfactl").toFile().setExecutable(true);
    // The trust store password is read from the ssl.properties file the script wrote.
    Properties.trustStorePassword = Utilities.getpropertyValue("clientTrustStorePass",
        home.resolve("internal/ssl.properties").toString());
    new TFAHost(myHost, "", "", home.toString()).store();
    // Port 0 takes a free port; getPort then reports the one actually bound.
    acceptor = new ConnectionAcceptor(0);
    acceptor.start();
  }

  @AfterAll
  static void stop() {
    acceptor.stopListening();
  }

  /**
   * Writes every line and then reads until the server closes the socket, so each request must be
   * answered by a closed connection or this blocks.
   */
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
    // An unknown sender is refused. The same request is answered after a cookie line, or when this
    // host is the sender.
    assertEquals(List.of("Request refused for host : outsider", "FAIL"), send("outsider:isCollectionRunning:c0"));
    assertEquals(List.of("false"), send(Files.readString(Path.of(Properties.cookiesFile)), "outsider:isCollectionRunning:c0"));
    assertEquals(List.of("false"), send(myHost + ":isCollectionRunning:c0"));
  }

  @Test
  void aTransferredFileEndsAtTheSizeThePeerAnnouncedWhenTheFileGrewSince() throws Exception {
    Path repository = Files.createTempDirectory("repository");
    new TransferFile("peer", "/u01/logs/alert.log", "7", repository.toString(),
        new ByteArrayInputStream("line 1\nline 2\n".getBytes())).doFileTransfer();
    assertEquals("line 1\n", Files.readString(repository.resolve("logs/alert.log")));
  }

  @Test
  void remotediagmonitorQueuesTheStatusForTheRemoteCollectionMonitor() throws Exception {
    send(myHost + ":remotediagmonitor:c1:Completed");
    // A status line is queued for the collection id as remotediagmonitor:<sender>:<status>.
    assertEquals("remotediagmonitor:" + myHost + ":Completed", Global.remoteColMessages.get("c1").poll());
  }

  /** A request as another node of the cluster sends it (it passes the check with the cookie). */
  static List<String> fromPeer(String request) throws Exception {
    return send(Files.readString(Path.of(Properties.cookiesFile)), "peer:" + request);
  }

  @Test
  void aPeersDirectoryCommandsAreDoneHereAndAnOriginatingRemoveGoesThroughItsNodeList() throws Exception {
    // toRealPath makes the path equal to the resolved form that appears in the replies.
    String dir = Files.createTempDirectory("alert").toRealPath().toString();
    assertEquals(List.of("Successfully added directory " + dir + " to TFA", "DONE"),
        fromPeer("adddirectory:" + dir + ":-r rdbms%database|db1:-node peer," + myHost));
    assertEquals("Successfully modified permission of " + dir + " to private", fromPeer("modifydirectorypermission:" + dir + ":private:::all").get(0));
    assertEquals("Successfully modified components of " + dir + " to [CRS, ASM]", fromPeer("modifydirectorycomponent:" + dir + ":crs,asm:::" + myHost).get(0));
    // This node is not in the -node list, so nothing is added and only DONE comes back.
    assertEquals(List.of("DONE"), fromPeer("adddirectory:" + dir + ":-node peer"));
    assertEquals(List.of("Successfully removed directory " + dir + " from TFA", "DONE"), send(myHost + ":removedirectory:" + dir + ":" + myHost));
  }

  @Test
  void runcommandinhostRunsTheTagsCommandAsTheUserTheSenderNamed() throws Exception {
    // The fake tfactl printed "root" and the arguments "run oratop -d", so the tag became "run"
    // and the text after ';' was not passed on. In the second call, the parentheses are passed
    // through unchanged.
    assertEquals(List.of("root ran run oratop -d", "DONE"), fromPeer("runcommandinhost:su root -c tfactlruntool:oratop -d;x"));
    assertEquals("ERROR: Invalid Tag : nosuchtag", fromPeer("runcommandinhost:su root -c nosuchtag").get(0));
    assertEquals(List.of("root ran run oratop -d (1)", "DONE"), fromPeer("runcommandinhost:su root -c tfactlruntool:oratop -d (1)"));
  }

  @Test
  void aRestrictedProtocolIsRefusedFromTheNextConnection() throws Exception {
    // After the restriction, the next handshake settles on TLSv1.2. The list is cleared in finally
    // so later tests are not limited, while the setting stays written to the config file.
    assertEquals("Restricted : [TLSv1.3]!" + myHost, fromPeer("restrictprotocol:TLSv1.3").get(0));
    try (SSLSocket socket = SocketManager.getSecureSocketConnection("localhost", acceptor.getPort(),
        Properties.trustStore, Properties.trustStorePassword)) {
      assertEquals("TLSv1.2", socket.getSession().getProtocol());
    } finally {
      Global.restrictedProtocols.clear();
    }
    assertTrue(Files.readString(Path.of(Properties.configPropertiesFile)).contains("restrictedProtocols=TLSv1.3"));
  }

  @Test
  void aPeersRedactSettingIsTakenByTheNextCollectionWithoutARestart() throws Exception {
    try {
      fromPeer("setconfig:redact=mask:0");
      // The value is read back from Global at once, and it is reset to "none" in finally.
      assertEquals("mask", Global.redact);
    } finally {
      Global.redact = "none";
    }
  }

  @Test
  void aPeersBlackoutForItsNodeListIsStoredHere() throws Exception {
    fromPeer("blackout:add -targettype DATABASE -target db1 -event ORA-00600 -timeout 1h -nodes " + myHost);
    // The printed entry shows the target type and target in upper case, separated by '!'.
    assertTrue(fromPeer("blackout:print").get(0).startsWith("DATABASE!DB1!ORA-00600!"));
    fromPeer("blackout:remove -targettype DATABASE -target db1 -event ORA-00600 -nodes " + myHost);
    assertEquals(List.of("DONE"), fromPeer("blackout:print"));
  }

  @Test
  void createuserkeyMakesAKeyPairTheDaemonDecryptsWith() throws Exception {
    // The key pair is written under internal/.root. The .pub line has three space-separated
    // fields: the second is a Base64 X.509 RSA key and the third is the user name.
    assertEquals("Created key for user dbuser", fromPeer("createuserkey:dbuser").get(0));
    Path key = Path.of(Properties.internalDir, ".root", "dbuser_mykey.rsa");
    String[] pub = Files.readString(Path.of(key + ".pub")).trim().split(" ");
    assertEquals("dbuser", pub[2]);
    javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, java.security.KeyFactory.getInstance("RSA")
        .generatePublic(new java.security.spec.X509EncodedKeySpec(java.util.Base64.getDecoder().decode(pub[1]))));
    String secret = java.util.Base64.getEncoder().encodeToString(cipher.doFinal("hello".getBytes()));
    // Encrypting with the public half and decrypting through the private key file proves that the
    // two halves belong together.
    assertEquals("hello", oracle.rat.tfa.util.EncryptionUtil.decrypt(secret, key.toString()));
    // A second request leaves the existing key in place.
    assertEquals("Key for user dbuser already exists", fromPeer("createuserkey:dbuser").get(0));
  }

  @Test
  void thePeerChecksAnswerForThisNode() throws Exception {
    assertEquals(List.of("Key stores updated : true!" + myHost, "DONE"), fromPeer("checkkeystoresupdated:"));
    assertEquals(List.of("Auto patching : disabled!" + myHost, "DONE"), fromPeer("checkautopatchingenabled:"));
    List<String> producer = fromPeer("getproducerstatus:");
    assertEquals(1, producer.size(), producer.toString());
    assertTrue(producer.get(0).startsWith("CheckOK!" + myHost + "!"), producer.toString());
    // Analysis is refused until the first inventory has finished, while an index search still
    // answers with this host's prefix.
    assertEquals("ERROR: Can not run analyze command now as first inventory is not yet finished.", fromPeer("searchusingtnt:ORA-00600~~~~~~0~").get(0));
    assertTrue(fromPeer("indexSearch:-local_TFAARGSEP_-q_TFAARGSEP_ORA-00600").get(0).startsWith(myHost + "_TFAOPSEP_"));
  }
  @Test
  void aComplianceRunThatEndsAtOnceIsRecordedWithItsExitCode() throws Exception {
    Path orachk = Path.of(Properties.dataDir, "orachk", "orachk");
    Files.createDirectories(orachk.getParent());
    // The fake orachk exits with its first argument.
    Files.writeString(orachk, "#!/bin/sh\nexit $1\n");
    orachk.toFile().setExecutable(true);
    Files.writeString(Path.of(Properties.dataDir, "ahf.properties"), "ORACHK_DATA_DIR=" + orachk.getParent() + "\n");
    Properties.ahfHome = Properties.dataDir;
    for (String code : new String[] {"0", "3"}) {
      // The code is passed to the fake orachk as its argument. The reply gives the process id that
      // status_ARG_ asks about.
      String pid = send(myHost + ":orachkmsg:" + code).get(0).replace("Orachk Process ID : ", "");
      List<String> status = send(myHost + ":orachkmsg:status_ARG_" + pid);
      // Exit code 0 must be reported as COMPLETED and 3 as FAILED.
      assertTrue(status.contains("Process Status : " + (code.equals("0") ? "COMPLETED" : "FAILED")), status.toString());
      assertTrue(status.contains("Exit Code : " + code), status.toString());
    }
  }
}
