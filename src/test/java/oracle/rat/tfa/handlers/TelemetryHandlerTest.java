/*
 * Generates TelemetryHandler's JSON report with the CRS home set to stubs/crs and expects the
 * cluster stack reported ONLINE. Setup provides a db store, an output folder, and a temporary
 * config.properties whose repositorydir points inside the test's temp folder. The suptools/ddu
 * folder is also created under the repository's directory.
 */
package oracle.rat.tfa.handlers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.RepositoryManager;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;

class TelemetryHandlerTest {

    @TempDir
    Path tmp;

    @Test
    void aRunningClusterStackIsReportedOnline() throws Exception {
        // The stand-in crsctl of stubs/crs prints one message code a line.
        Properties.setCRSHome(new File("stubs/crs").getAbsolutePath());
        RepositoryManager repository = RepositoryManager.getInstance();
        // Not the @TempDir: the store stays open for the rest of the JVM.
        Properties.dbHome = new File(Files.createTempDirectory("tfadb").toFile(), "db");
        Properties.outputDir = Files.createTempDirectory("tfaoutput").toString();
        Path config = tmp.resolve("config.properties");
        Files.writeString(config, "repositorydir=" + tmp.resolve("repository") + "\n");
        Properties.configPropertiesFile = config.toString();
        Files.createDirectories(Path.of(repository.getDirectory(), "suptools", "ddu"));
        Global.kvBool.put("minicollection", false);

        // generateJson returns a message followed by the file path, so removing the prefix leaves
        // just the path.
        String file = TelemetryHandler.generateJson().replace("JsonFile to generate ", "");
        // Stripping all whitespace makes the check independent of how the JSON is formatted.
        String json = Files.readString(Path.of(file)).replaceAll("\\s", "");
        assertTrue(json.contains("\"CRS\":{\"STATUS\":\"ONLINE\""), json);
    }
}
