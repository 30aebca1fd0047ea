/*
 * Turns the arguments into one request and reads the daemon's port from nonroot_port.txt. It then
 * talks to the daemon over a loopback socket: it names the user and expects a sessionid reply.
 * Next it sends each non-blank public-key line encrypted under that line's own key, followed by an
 * end marker and the request. Reply lines are copied to out until a terminal line, and run's
 * return value becomes the process exit code.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The client: sends "<host>:<command>[:<args>]" to the local daemon's non-root port after the key
 * handshake of NonRootMessageHandler and prints the reply up to DONE, SUCCESS or FAIL.
 */
public class CommandLine {
  /**
   * Set by main to the tfaHome property, or else the working directory, with log appended.
   */
  public static String logDir = null;

  public static void main(String[] args) {
    logDir = System.getProperty("tfaHome", System.getProperty("user.dir")) + File.separator + "log";
    // Running with no command exits with code 2; otherwise run's 0 or 1 is the exit code.
    if (args.length == 0) {
      System.err.println("Usage: CommandLine <command> [args...]");
      System.exit(2);
    }
    System.exit(run(args, System.out));
  }

  static int run(String[] args, PrintStream out) {
    String user = System.getProperty("user.name");
    String myuser = Properties.getEscapedUserName(user);
    // Example: args {"print", "status", "-a"} on host h give "h:print:status -a".
    String request = new Host().getHostname().trim() + ":" + args[0];
    if (args.length > 1) {
      request += ":" + String.join(" ", Arrays.copyOfRange(args, 1, args.length));
    }
    int port;
    try {
      // A missing or non-numeric port file is reported as the daemon not running.
      port = Integer.parseInt(new String(Files.readAllBytes(
          new File(Properties.internalDir, "nonroot_port.txt").toPath()), StandardCharsets.UTF_8).trim());
    } catch (IOException | NumberFormatException e) {
      out.println("TFA is not running");
      return 1;
    }
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
      PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
      BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      writer.println("~~~~~~reqUser=" + user);
      String line = reader.readLine();
      // Any first reply other than sessionid=... is printed and the run ends with code 1; end of
      // stream prints LOGINFAILED instead.
      if (line == null || !line.startsWith("sessionid=")) {
        out.println(line == null ? "LOGINFAILED" : line);
        return 1;
      }
      // The key file is named by the escaped user name, while reqUser carries the raw name.
      List<String> keyLines = Files.readAllLines(new File(Properties.internalDir + File.separator + ".root",
          myuser + "_mykey.rsa.pub").toPath());
      for (String keyLine : keyLines) {
        if (keyLine.trim().length() > 0) {
          // The second whitespace-separated field of each line is decoded as a Base64 X.509 key. A
          // line with only one field throws and ends in the catch below.
          writer.println(encrypt(keyLine, keyLine.trim().split("\\s+")[1]));
        }
      }
      writer.println("------finished_keyfile------");
      writer.println(request);
      while ((line = reader.readLine()) != null) {
        out.println(line);
        // FAIL or LOGINFAILED returns 1. DONE or SUCCESS stops reading with 0, and so does the
        // daemon closing the stream.
        if (line.equals("LOGINFAILED") || line.startsWith("FAIL")) {
          return 1;
        }
        if (line.equals("DONE") || line.startsWith("SUCCESS")) {
          break;
        }
      }
      return 0;
    } catch (Exception e) {
      TFACLogger.clientlogger.error("CommandLine : " + request + " : " + e.getMessage(), e);
      out.println("TFA is not running or refused the request : " + e.getMessage());
      return 1;
    }
  }

  /** The key line in PKCS#1 blocks under the user's public key, the way EncryptionUtil.decrypt reads it. */
  private static String encrypt(String line, String publicKey) throws Exception {
    RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(
        new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
    // The block size is the modulus length in bytes minus 11 for PKCS#1 padding. A 2048-bit key
    // gives 256 - 11 = 245 plaintext bytes per block, and each block becomes 256 bytes.
    int block = (key.getModulus().bitLength() + 7) / 8 - 11;
    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    cipher.init(Cipher.ENCRYPT_MODE, key);
    byte[] in = line.getBytes(StandardCharsets.UTF_8);
    ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
    // Blocks are encrypted one by one, and their ciphertexts are joined before a single Base64
    // encoding. A 300-byte line splits into blocks of 245 and 55 bytes.
    for (int i = 0; i < in.length; i += block) {
      encrypted.write(cipher.doFinal(in, i, Math.min(block, in.length - i)));
    }
    return Base64.getEncoder().encodeToString(encrypted.toByteArray());
  }
}
