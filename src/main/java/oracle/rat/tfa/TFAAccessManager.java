package oracle.rat.tfa;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

/**
 * Who may use TFA: root, the daemon owner, and every user with a directory .&lt;user&gt; under the
 * data directory (user names escaped as Properties.getEscapedUserName does).
 */
public class TFAAccessManager {

  public static boolean checkUserAccess(String osUser) {
    if (osUser == null || osUser.length() == 0) {
      return false;
    }
    if (osUser.equals("root") || osUser.equals(Properties.daemonOwner)) {
      return true;
    }
    return new File(Properties.dataDir, "." + Properties.getEscapedUserName(osUser)).isDirectory();
  }

  /**
   * Asks the daemon on host whether user has access there.
   */
  public static boolean checkUserAccessOnRemote(String user, String host, PrintWriter writer) {
    String me = new Host().getHostname().trim();
    String reply = Utilities.processRequestOnRemoteNode(host, me + ":checktfaaccess:" + user);
    TFACLogger.logger.debug("TFAAccessManager : access of " + user + " on " + host + " : " + reply);
    if ("NULL".equals(reply)) {
      writer.println("Unable to connect to " + host);
    }
    return "SUCCESS".equals(reply.trim());
  }

  /**
   * Lists the users with access, one a line; a user other than root or the daemon owner sees only
   * itself.
   */
  public static void listTFAUsers(PrintWriter writer, String requestingUser) {
    List<String> users = new ArrayList<String>();
    File[] dirs = new File(Properties.dataDir).listFiles(f -> f.isDirectory() && f.getName().startsWith("."));
    if (dirs != null) {
      for (File dir : dirs) {
        users.add(dir.getName().substring(1).replace("_DOLLAR_", "$"));
      }
    }
    Collections.sort(users);
    boolean admin = "root".equals(requestingUser) || Properties.daemonOwner.equals(requestingUser);
    for (String user : users) {
      if (admin || user.equals(requestingUser)) {
        writer.println(user);
      }
    }
  }
}
