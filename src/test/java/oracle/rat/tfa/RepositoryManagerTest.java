/*
 * Checks that the repository opens and closes by its disk usage against the reposizeMB=1 limit
 * from a temp config. Empty, it is open and checkRepositoryIsOpenInNodes returns null. One file
 * just over 1 MB closes it, and the check then returns the local host name. Deleting the file
 * reopens it, with isRepositoryOpen asked again after each change.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;

class RepositoryManagerTest
{
  @TempDir
  static Path tmp;

  @Test
  void closesWhenFullAndReopensWhenSpaceIsFreed() throws Exception
  {
    Path repo = tmp.resolve("repository");
    Path config = tmp.resolve("config.properties");
    Files.write(config, ("repositorydir=" + repo + "\nreposizeMB=1\n").getBytes());
    Properties.configPropertiesFile = config.toString();

    RepositoryManager rm = RepositoryManager.getInstance();
    assertEquals(repo.toString(), rm.getDirectory());
    assertTrue(rm.isRepositoryOpen());
    // This argument string names -node local, while the one checked when full has no -node, yet
    // the local host is still the one returned.
    assertNull(RepositoryManager.checkRepositoryIsOpenInNodes("-node local -tag t1 -logid 1"));

    File zip = repo.resolve("t1").resolve("host.zip").toFile();
    zip.getParentFile().mkdirs();
    // 1024 * 1024 + 1 = 1048577 bytes, one byte over the 1 MB limit.
    Files.write(zip.toPath(), new byte[1024 * 1024 + 1]);
    assertFalse(rm.isRepositoryOpen());
    assertEquals(new Host().getHostname().trim(), RepositoryManager.checkRepositoryIsOpenInNodes("-tag t1 -logid 1"));

    zip.delete();
    assertTrue(rm.isRepositoryOpen());
  }
}
