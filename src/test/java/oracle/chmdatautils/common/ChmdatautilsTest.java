/*
 * Checks that Chmdatautils.createZip copies into the output directory, gzipped, only the
 * monitoring data that falls in a time window, and that ChmdatautilsMain returns its failure code
 * when the input directory is absent. Each test builds its own dump tree under the JUnit temp
 * directory, laid out as base/crsdata/<node>/crf/db/json. It then reads back the gzip files that
 * were written, either comparing file names or comparing decompressed lines.
 */
package oracle.chmdatautils.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChmdatautilsTest {

    @TempDir
    Path tmp;

    @Test
    void createZipGathersTheHoursOfTheWindow() throws Exception {
        String host = ChmdataHelper.getNodeName();
        // The node segment comes from ChmdataHelper.getNodeName(), so the dumps sit where
        // createZip will look for this host.
        Path dumps = Files.createDirectories(tmp.resolve("base/crsdata/" + host + "/crf/db/json"));
        Path out = Files.createDirectories(tmp.resolve("out"));
        Path log = Files.createDirectories(tmp.resolve("log"));
        // Hourly file names end in HHMM after this prefix, so 0500, 0600 and 0900 stand for the
        // 05, 06 and 09 hours.
        String prefix = "chmosdata_" + host + "_2024-01-01-";
        Files.writeString(dumps.resolve("chmosmeta_231000.json"), "{}");
        try (GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(dumps.resolve(prefix + "0500.log.gz").toFile()))) {
            gz.write("five\n".getBytes());
        }
        Files.writeString(dumps.resolve(prefix + "0600.log"), "six\n");
        Files.writeString(dumps.resolve(prefix + "0900.log"), "nine\n");

        // The window runs from 05:10 to 07:30, so the 05 and 06 hours overlap it and the 09 hour
        // does not. The version argument is null.
        new Chmdatautils(log.toString()).createZip(tmp.resolve("base").toString(), out.toString(),
                "2024-01-01 05.10.00", "2024-01-01 07.30.00", null);

        String[] names = out.toFile().list();
        // File.list gives no set order, so the names are sorted before they are compared.
        Arrays.sort(names);
        // Both in-window hours come out gzipped, the metadata JSON is copied under its own name
        // and the 0900 file is left out.
        assertArrayEquals(new String[] {prefix + "0500.log.gz", prefix + "0600.log.gz", "chmosmeta_231000.json"}, names);
        // The plain 0600.log was compressed on the way out with its content unchanged.
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(out.toFile(), prefix + "0600.log.gz")))) {
            assertEquals("six\n", new String(in.readAllBytes()));
        }
    }

    @Test
    void createZipFromJsonDumpKeepsTheRecordsOfTheWindow() throws Exception {
        String host = ChmdataHelper.getNodeName();
        Path dumps = Files.createDirectories(tmp.resolve("base/crsdata/" + host + "/crf/db/json"));
        Path out = Files.createDirectories(tmp.resolve("out"));
        Path log = Files.createDirectories(tmp.resolve("log"));
        Files.writeString(dumps.resolve("localdump.hdr"), "");
        StringBuilder dump = new StringBuilder();
        List<String> window = new ArrayList<>();
        // This builds 240 records, 30 s apart from 05:00:00: i/120 is the hour offset, i/2%60 the
        // minute and i%2*30 the second, so i=20 gives 05.10.00 and i=219 gives 06.49.30. The pad
        // length 50 + i*37%900 varies from 50 to 949 characters, so the records differ in size.
        for (int i = 0; i < 240; i++) {
            String line = "{\"TIMESTAMP\":\"" + String.format("2024-01-01 %02d.%02d.%02d", 5 + i / 120, i / 2 % 60, i % 2 * 30)
                    + "\",\"HOSTNAME\":\"" + host + "\",\"SUMMARY\":{\"pad\":\"" + "x".repeat(50 + i * 37 % 900) + "\"}}";
            dump.append(line).append('\n');
            // Records 20 to 219 (05.10.00 to 06.49.30) lie well inside the 05:00–07:00 window.
            // Only these records must appear in the output.
            if (i >= 20 && i < 220)
                window.add(line);
        }
        Files.writeString(dumps.resolve("jsondump.l0"), dump);

        // found from localdump.hdr, or given as a release 19 version with a two-digit field
        for (String version : new String[] {null, "19.10.0.0.0"}) {
            // Each run writes to its own directory, named "null" or the version string, so the
            // outputs of the two runs do not mix.
            Path outDir = Files.createDirectories(out.resolve(String.valueOf(version)));
            new Chmdatautils(log.toString()).createZip(tmp.resolve("base").toString(), outDir.toString(),
                    "2024-01-01 05.00.00", "2024-01-01 07.00.00", version);

            List<String> written = new ArrayList<>();
            for (File f : outDir.toFile().listFiles()) {
                try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(f))) {
                    written.addAll(Arrays.asList(new String(in.readAllBytes()).split("\n")));
                }
            }
            // Only inclusion is checked, so extra records from the edges of the window do not fail
            // the test.
            assertTrue(written.containsAll(window));
        }
    }

    @Test
    void missingInputDirFails() throws Exception {
        Path log = Files.createDirectories(tmp.resolve("log"));
        // main returns its status code instead of exiting, so RET_FAIL can be compared directly.
        assertEquals(ChmdatautilsMain.RET_FAIL, ChmdatautilsMain.main(new String[] {"-inputDir", tmp.resolve("none").toString(),
                "-outputDir", tmp.toString(), "-startTime", "2024-01-01 05.00.00", "-endTime", "2024-01-01 06.00.00",
                "-logDir", log.toString()}));
    }
}
