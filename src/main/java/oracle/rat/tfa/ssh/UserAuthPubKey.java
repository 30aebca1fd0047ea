package oracle.rat.tfa.ssh;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import oracle.rat.tfa.util.TFACLogger;

/**
 * Checks a public key a client sent against the one the install holds. Key files hold one line
 * "ssh-rsa &lt;base64&gt; &lt;comment&gt;"; the type and key must match, the comment need not.
 */
public class UserAuthPubKey {

  public static boolean sameKeyPairPub(String serverPubKeyFile, String receivedKeyFile) {
    String serverKey = readKey(serverPubKeyFile);
    return serverKey != null && serverKey.equals(readKey(receivedKeyFile));
  }

  private static String readKey(String keyFile) {
    try (BufferedReader reader = new BufferedReader(new FileReader(keyFile))) {
      String line;
      while ((line = reader.readLine()) != null) {
        String[] tokens = line.trim().split("\\s+");
        if (tokens.length >= 2) {
          return tokens[0] + " " + tokens[1];
        }
      }
    } catch (IOException e) {
      TFACLogger.logger.error("UserAuthPubKey : failed to read " + keyFile + " : " + e.getMessage());
    }
    return null;
  }
}
