/*
 * Checks that updateUserAHFConfigPropFile creates config/user_<name>/ahf.properties under
 * commonDataDir when that folder is missing. The static commonDataDir is restored in finally, so
 * later tests see their own value.
 */
package oracle.rat.tfa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilitiesTest {
  @TempDir
  Path data;

  @Test
  void userConfigIsWrittenWhereItsFolderIsMissing() throws Exception {
    String saved = Properties.commonDataDir;
    String user = System.getProperty("user.name");
    Properties.commonDataDir = data.toString();
    try {
      Utilities.updateUserAHFConfigPropFile("mos.user", "dba", user);
    } finally {
      Properties.commonDataDir = saved;
    }
    String file = data.resolve("config/user_" + user + "/ahf.properties").toString();
    assertEquals("dba", Properties.getPropertyValue("mos.user", file));
  }
}
