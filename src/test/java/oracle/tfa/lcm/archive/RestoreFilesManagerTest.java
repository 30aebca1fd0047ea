/*
 * Builds a directory archive with one folder per host and points the LCM config at it as an nfs
 * store. It then checks that restore(from, to) yields only this host's files whose modification
 * time lies in the window.
 */
package oracle.tfa.lcm.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;
import oracle.tfa.lcm.common.LCMUtils;

class RestoreFilesManagerTest
{
  @TempDir
  static Path tmp;

  @Test
  void restoresOnlyThisHostsFilesOfTheWindow() throws Exception
  {
    Path archive = tmp.resolve("archive");
    // The host folder is named by the trimmed hostname from Host.
    Path mine = Files.createDirectories(archive.resolve(new Host().getHostname().trim()).resolve("crs"));
    // Noon two days ago; the window queried below runs from 11:00 to 13:00 that day.
    LocalDateTime noon = LocalDateTime.now().minusDays(2).withHour(12);
    Path inside = Files.write(mine.resolve("alert.log"), "in".getBytes());
    Path before = Files.write(mine.resolve("old.log"), "old".getBytes());
    inside.toFile().setLastModified(noon.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    // old.log is dated a day earlier, outside the window.
    before.toFile().setLastModified(noon.minusDays(1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    Files.write(Files.createDirectories(archive.resolve("otherhost")).resolve("alert.log"), "no".getBytes());

    Path config = tmp.resolve("config.properties");
    Files.write(config, ("lcm.isEnabled=true\nlcm.archiveStoreType=nfs\nlcm.archiveLocation=" + archive + "\n").getBytes());
    // Redirecting the config file path makes LCMUtils read the settings just written.
    Properties.configPropertiesFile = config.toString();

    assertTrue(LCMUtils.isLcmConfigured());
    List<Path> restored = new ArrayList<>();
    new RestoreFilesManager().restore(noon.minusHours(1), noon.plusHours(1)).forEach(restored::add);
    // Exactly one path is expected: alert.log from this host's folder.
    assertEquals(List.of(inside), restored);
  }
}
