/*
 * Gathers this host's archived files whose last-modified time falls inside an inclusive window.
 * The store type, location, host name and credentials come from the policy under the AHF home. A
 * shared store is walked and matching paths are returned where they are. An object store is
 * listed, each matching object is downloaded and given the server's modified time. An unknown
 * store type or an I/O failure becomes an LCMException.
 */
package oracle.tfa.lcm.archive;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

import oracle.rat.tfa.util.Properties;
import oracle.tfa.lcm.LCMException;
import oracle.tfa.lcm.LCMPolicy;

/**
 * Brings back the files this host archived, as kept under <archiveLocation>/<hostname>/ in the
 * archive store: a shared file system, whose files are read in place, or an object store over
 * HTTP(S), where a GET of that prefix lists one object name a line and the objects are downloaded
 * to <lcmHome>/restore. Only files last modified within the window are returned.
 */
public class RestoreFilesManager
{
    public Iterable<Path> restore(LocalDateTime from, LocalDateTime to) throws LCMException
    {
        LCMPolicy policy = new LCMPolicy(Properties.getAHFHome());
        // Both bounds use the system default zone and are inclusive, so a file modified exactly at
        // "to" is kept.
        long start = from.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long end = to.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        List<Path> restored = new ArrayList<>();

        if (LCMPolicy.STORE_TYPE_SHARED_FS.equals(policy.archiveStoreType()))
        {
            Path hostDir = Paths.get(policy.archiveLocation(), policy.hostname().trim());
            // A missing host directory gives an empty list, not an error.
            if (!Files.isDirectory(hostDir))
                return restored;
            // The walk is recursive, and try-with-resources closes the stream.
            try (Stream<Path> files = Files.walk(hostDir)) {
                files.filter(Files::isRegularFile).forEach(p -> {
                    long modified = p.toFile().lastModified();
                    if (modified >= start && modified <= end)
                        restored.add(p);
                });
            }
            catch (IOException e)
            {
                throw new LCMException("error while reading archive store " + hostDir, e);
            }
            return restored;
        }

        if (!LCMPolicy.STORE_TYPE_OBSTORE.equals(policy.archiveStoreType()))
            throw new LCMException("Unknown archive store type " + policy.archiveStoreType());

        // A location ending in "archive//" with host "node1" gives a prefix ending in
        // "archive/node1/".
        String prefix = policy.archiveLocation().replaceAll("/+$", "") + "/" + policy.hostname().trim() + "/";
        File restoreDir = new File(policy.lcmHome(), "restore");
        try {
            FileUtils.forceMkdir(restoreDir);
            // Emptying the directory first means the list holds only this call's downloads. A
            // failure partway leaves the files already downloaded.
            FileUtils.cleanDirectory(restoreDir);

            List<String> names = new ArrayList<>();
            HttpURLConnection list = open(prefix, policy.obsUserAndPasswd());
            try (BufferedReader in = new BufferedReader(new InputStreamReader(list.getInputStream(), StandardCharsets.UTF_8))) {
                // Blank lines are skipped and each name is trimmed.
                for (String line = in.readLine(); line != null; line = in.readLine())
                    if (!line.trim().isEmpty())
                        names.add(line.trim());
            }

            Path restoreRoot = restoreDir.toPath().toAbsolutePath().normalize();
            for (String name : names)
            {
                Path target = restoreRoot.resolve(name).normalize();
                // A name that resolves outside the restore root, such as "../x", is skipped, so
                // every download lands under the restore directory.
                if (!target.startsWith(restoreRoot))
                    continue;
                HttpURLConnection get = open(prefix + name, policy.obsUserAndPasswd());
                // The GET is opened before the window check because the time comes from the
                // response header. When the header is absent getLastModified gives 0, so such
                // objects fall before the window and are skipped.
                long modified = get.getLastModified();
                if (modified < start || modified > end)
                {
                    get.disconnect();
                    continue;
                }
                // Names with slashes need their subdirectories created first.
                Files.createDirectories(target.getParent());
                try (InputStream body = get.getInputStream()) {
                    Files.copy(body, target, StandardCopyOption.REPLACE_EXISTING);
                }
                // The local copy gets the server's time, so it matches the window just tested.
                target.toFile().setLastModified(modified);
                restored.add(target);
            }
        }
        catch (IOException e)
        {
            throw new LCMException("error while restoring from archive store " + prefix, e);
        }
        return restored;
    }

    private HttpURLConnection open(String url, String userAndPasswd) throws IOException
    {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The Basic header is sent only when credentials are configured.
        if (userAndPasswd != null)
            conn.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(userAndPasswd.getBytes(StandardCharsets.UTF_8)));
        // getResponseCode sends the request. Any status but 200, such as 404 for a listed name,
        // throws and aborts the whole restore.
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + code + " for " + url);
        return conn;
    }
}
