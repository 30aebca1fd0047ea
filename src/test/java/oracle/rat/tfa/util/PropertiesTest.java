/*
 * Writes a minimal tfa_setup.txt and internal/ssl.properties into a temporary home, loads
 * Properties from it, and checks the static fields and getters derived from those two files.
 */
package oracle.rat.tfa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesTest {
  @TempDir
  Path home;

  @Test
  void readsTheInstallSettings() throws Exception {
    Files.write(home.resolve("tfa_setup.txt"),
        ("NODE_NAMES=node1\nTFA_VERSION=1.2\nBUILD_ID=7\nNODE_TYPE=CELL\nORACLE_BASE=\nSUPPORT_MODE=true\n").getBytes());
    Files.createDirectories(home.resolve("internal"));
    Files.write(home.resolve("internal/ssl.properties"), "clientTrustStorePass=secret\n".getBytes());

    Properties.load(home.toString());

    assertEquals(home + File.separator + "tfa_setup.txt", Properties.tfaPropertiesFile);
    assertEquals("node1", Properties.getPropertyValue("NODE_NAMES", Properties.tfaPropertiesFile));
    assertEquals("1.2", Properties.tfaVersion);
    assertEquals("CELL", Properties.getInstance().getNodeType());
    // ORACLE_BASE is present but empty in the setup file, and that comes back as null.
    assertNull(Properties.getOracleBase());
    assertTrue(Properties.isSupportMode());
    // The setup file has no sampling key, so sampling stays off.
    assertFalse(Properties.samplingEnabled);
    assertEquals("DB", Properties.getInstallType());
    assertEquals("secret", Properties.trustStorePassword);
    // The trust store path is derived as client.jks directly under the home, and is not read from
    // ssl.properties.
    assertEquals(home + File.separator + "client.jks", Properties.trustStore);
    assertEquals("7", Properties.getTFABuildID());
    // BUILD_ID was 7 in tfa_setup.txt; once internal/.buildid exists it takes over. Because the
    // file is written after load, this also shows getTFABuildID reads it at each call.
    Files.write(home.resolve("internal/.buildid"), "8\n".getBytes());
    assertEquals("8", Properties.getTFABuildID());
  }
}
