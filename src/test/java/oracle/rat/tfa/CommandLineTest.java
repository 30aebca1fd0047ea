package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.rat.tfa.util.Properties;

/**
 * The client against the non-root acceptor on a temporary install: it logs in with the user's key
 * and prints the reply; a key pair that does not match, or no daemon, ends with a non-zero status.
 */
class CommandLineTest {
  static Path home;
  static Path keyDir;
  static String user = System.getProperty("user.name");

  @BeforeAll
  static void start() throws Exception {
    home = Files.createTempDirectory("tfahome");
    System.setProperty("tfaHome", home.toString());
    keyDir = Files.createDirectories(home.resolve("internal/.root"));
    Files.createDirectories(home.resolve("db"));
    Files.createDirectories(home.resolve("." + user));
    writeKeys(newKeys(), newKeys());
    new NonRootConnectionAcceptor().start();
    Path portFile = home.resolve("internal/nonroot_port.txt");
    for (int i = 0; i < 100 && !Files.exists(portFile); i++) {
      Thread.sleep(100);
    }
    assertEquals(home.resolve("internal").toString(), Properties.internalDir);
  }

  static KeyPair newKeys() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    return generator.generateKeyPair();
  }

  static void writeKeys(KeyPair privateHalf, KeyPair publicHalf) throws Exception {
    Files.write(keyDir.resolve(user + "_mykey.rsa"), ("-----BEGIN PRIVATE KEY-----\n"
        + Base64.getMimeEncoder().encodeToString(privateHalf.getPrivate().getEncoded())
        + "\n-----END PRIVATE KEY-----\n").getBytes());
    Files.write(keyDir.resolve(user + "_mykey.rsa.pub"), ("ssh-rsa "
        + Base64.getEncoder().encodeToString(publicHalf.getPublic().getEncoded()) + " " + user + "\n").getBytes());
  }

  static int client(ByteArrayOutputStream out, String... args) {
    return CommandLine.run(args, new PrintStream(out, true));
  }

  @Test
  void aCommandGetsItsReply() throws Exception {
    KeyPair keys = newKeys();
    writeKeys(keys, keys);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertEquals(0, client(out, "checkversion"));
    assertEquals("TFA Version : " + Properties.tfaVersion + "\nDONE\n", out.toString().replace("\r", ""));
  }

  @Test
  void aKeyPairThatDoesNotMatchIsRefused() throws Exception {
    writeKeys(newKeys(), newKeys());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertEquals(1, client(out, "checkversion"));
    assertTrue(out.toString().contains("LOGINFAILED"));
  }

  @Test
  void noDaemonFails() throws Exception {
    Path portFile = home.resolve("internal/nonroot_port.txt");
    String port = Files.readString(portFile);
    int closed;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      closed = socket.getLocalPort();
    }
    Files.writeString(portFile, String.valueOf(closed));
    try {
      assertEquals(1, client(new ByteArrayOutputStream(), "checkversion"));
    } finally {
      Files.writeString(portFile, port);
    }
  }
}
