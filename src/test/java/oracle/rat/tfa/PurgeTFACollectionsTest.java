/*
 * Runs one purge pass over a repository that holds two collections, each stored as an
 * UploadCollection with exit code 200. The older collection's directory is back-dated past the
 * minimum purge age and must be removed, while the newer one must stay. PurgeTFACollections runs
 * as a thread, and join waits for that pass to end.
 */
package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.UploadCollection;

class PurgeTFACollectionsTest {

    @TempDir
    static Path tmp;

    @Test
    void purgePassRemovesOldUploadedCollectionAndKeepsNewerOne() throws Exception {
        Properties.dbHome = Files.createDirectories(tmp.resolve("db")).toFile();
        Properties.configPropertiesFile = Files.writeString(tmp.resolve("config.properties"), "repositorydir=" + tmp.resolve("repository") + "\n").toString();
        // Set before collection() builds the UploadCollection records, which take Global.ossUrl.
        Global.ossUrl = "https://localhost/bucket/";
        String repository = RepositoryManager.getInstance().getDirectory();
        File old = collection(repository, "purge_old", "c-old");
        // The age is in hours times 3600000 ms: if getMinFileAgeToPurge returned 24, the directory
        // is dated 25 hours back. Only the directory's time changes, not its files'.
        old.setLastModified(System.currentTimeMillis() - (Global.getMinFileAgeToPurge() + 1) * 3600000L);
        File recent = collection(repository, "purge_recent", "c-recent");

        PurgeTFACollections purge = new PurgeTFACollections();
        purge.start();
        purge.join();

        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    private static File collection(String repository, String name, String collectionId) throws Exception {
        File dir = new File(repository, name);
        dir.mkdirs();
        // This line carries the same collection id as the UploadCollection stored below, which
        // ties the directory to its upload record.
        Files.writeString(new File(dir, name + ".zip.txt").toPath(), "Collection ID : " + collectionId + "\n");
        UploadCollection upload = new UploadCollection(collectionId, new File(dir, name + ".zip").getPath(), Global.ossType, Global.ossUrl);
        // Both collections get the same exit code, so their age is the only difference between
        // them.
        upload.setExitCode(200);
        upload.store();
        return dir;
    }
}
