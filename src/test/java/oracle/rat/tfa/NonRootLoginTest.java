package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;

/**
 * The non-root login handshake of NonRootMessageHandler.run: a user proves it holds the install's
 * public key for it, each key line encrypted with that key.
 */
class NonRootLoginTest {
  static KeyPair userKeys;
  static String userPub;

  @BeforeAll
  static void install() throws Exception {
    Path home = Files.createTempDirectory("tfahome");
    Properties.dataDir = home.toString();
    Properties.internalDir = home.resolve("internal").toString();
    Properties.dbHome = home.resolve("db").toFile();
    Files.createDirectories(home.resolve("internal/.root"));
    Files.createDirectories(home.resolve("db"));
    Files.createDirectories(home.resolve(".nobody"));
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    userKeys = generator.generateKeyPair();
    userPub = pubLine(userKeys.getPublic());
    Files.write(home.resolve("internal/.root/nobody_mykey.rsa"), ("-----BEGIN PRIVATE KEY-----\n"
        + Base64.getMimeEncoder().encodeToString(userKeys.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n").getBytes());
    Files.write(home.resolve("internal/.root/nobody_mykey.rsa.pub"), (userPub + "\n").getBytes());
  }

  static String pubLine(PublicKey key) {
    return "ssh-rsa " + Base64.getEncoder().encodeToString(key.getEncoded()) + " nobody";
  }

  /** The line as the client sends it: PKCS#1 blocks under the user's public key, in Base64. */
  static String encrypt(String line) throws Exception {
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, userKeys.getPublic());
    byte[] in = line.getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < in.length; i += 245) {
      out.write(cipher.doFinal(in, i, Math.min(245, in.length - i)));
    }
    return Base64.getEncoder().encodeToString(out.toByteArray());
  }

  static String login(String keyLine, String command) throws Exception {
    try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
         Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
      new Thread(new NonRootMessageHandler(server.accept())).start();
      PrintWriter out = new PrintWriter(client.getOutputStream(), true);
      BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
      out.println("~~~~~~reqUser=nobody");
      assertTrue(in.readLine().startsWith("sessionid="));
      out.println(encrypt(keyLine));
      out.println("------finished_keyfile------");
      out.println(command);
      return in.readLine();
    }
  }

  @Test
  void theUsersKeyLogsIn() throws Exception {
    assertEquals("CheckOK", login(userPub, new Host().getHostname().trim() + ":checkTFAMain"));
  }

  @Test
  void anotherKeyIsRefused() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    String otherPub = pubLine(generator.generateKeyPair().getPublic());
    assertEquals("LOGINFAILED", login(otherPub, new Host().getHostname().trim() + ":checkTFAMain"));
  }
}
