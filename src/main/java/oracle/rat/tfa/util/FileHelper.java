/*
 * Static helpers for local files: splitting a byte buffer into lines in reverse order, guessing
 * whether a file or buffer is text, summing directory sizes, changing owner, group and POSIX
 * permissions, copying, reading a file's owner, looking up a user's primary group with the id
 * command, and zipping a directory tree. The methods share no state and do not call one another,
 * except that the ownership and permission overloads delegate to their simpler forms. Every method
 * except zipDirectory catches its exceptions, logs them and returns false, null, zero or an
 * unchanged default. The ownership and permission methods, apart from the two-argument setOwner,
 * return false at once on Windows.
 */
package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileHelper {
  /**
   * Get the Lines from the end
   * 
   * @param bytes
   * @param lines
   */
  public static void parseLinesFromLast(byte[] bytes, Vector lines) {
    // The whole buffer is decoded with the platform charset and reversed, split on newlines, and
    // each token is reversed back, so lines come out last line first. For example, "a\nbc\n"
    // reverses to "\ncb\na", whose tokens "cb" and "a" become "bc" and "a". StringTokenizer skips
    // empty tokens, so blank lines are dropped.
    String data = new String(bytes);
    StringBuffer sb = new StringBuffer(data);
    sb = sb.reverse();
    data = sb.toString();
    StringTokenizer str = new StringTokenizer(data, "\n");

    while (str.hasMoreTokens()) {
      StringBuffer token = new StringBuffer(str.nextToken());
      lines.add(token.reverse().toString());
    }
  }

  /**
   * Check if the provided file is ASCII text
   * 
   * @param file file name
   * @return
   * @throws IOException
   */
  public static boolean isAsciiText(String file) throws IOException {
    // Starts as true and is only cleared by the control-character count, so a missing or
    // unreadable file, whose exception is caught below, also reports true.
    boolean retval = true;

    FileInputStream fis = null;
    try {
      List<String> ignoreFiles = new ArrayList<String>();
      // A name matching any of these patterns counts as text without being opened. Both pattern
      // and name are upper-cased and trimmed, and String.matches needs the whole name to match.
      ignoreFiles.add(".*_CELLSRVSTAT_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*_INFINIBAND_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*_EXADATAOSW_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*_IPMITOOL_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*_LSOF_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*_EXADATARDS_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*_DISKIO_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*_IOSTAT_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*_MEMINFO_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*_MPSTAT_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*_NETSTAT_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*_NETSTATUDP_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*_PRVTNET_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*_PS_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*_PSEO_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*_SLABINFO_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*_TOP_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*_VMSTAT_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*ExaWatcher_.*\\.DAT\\.(BZ2|GZ)");
      ignoreFiles.add(".*afd\\.file\\.order");
      ignoreFiles.add(".*acfs\\.file\\.order");
      ignoreFiles.add(".*binlog\\.config");
      ignoreFiles.add(".*advm\\.bin\\.0");
      ignoreFiles.add(".*advm\\.bin\\.dbg");
      ignoreFiles.add(".*advm\\.bin\\.file\\.order");
      ignoreFiles.add(".*asm_volumes\\.out");

      for (String ignoreExp : ignoreFiles) {
        ignoreExp = ignoreExp.toUpperCase().trim();
        if (file.toUpperCase().trim().matches(ignoreExp)) {
          TFACLogger.logger.debug("Passed ASCII test : " + file);
          return true;
        }
      }

      // One read of at most 200 bytes is made, and it may return fewer. An empty file returns -1,
      // the loop does not run, and the result stays true.
      int neededCharCount = 200;
      fis = new FileInputStream(file);
      byte[] buffer = new byte[neededCharCount];
      int bytesRead = fis.read(buffer, 0, buffer.length);
      short c = 0;
      // Only the bytes actually read are inspected
      for (int i = 0; i < bytesRead; i++) {
        // A byte cast to char sign-extends, so bytes 0x80 to 0xFF become chars from U+FF80 up,
        // which are not ISO control characters and are never counted.
        char tmp = (char) buffer[i];
        // Tab, newline and carriage return are whitespace and are not counted. Five other control
        // bytes, such as five NULs anywhere in the first 200 bytes, make the file non-text.
        if (!Character.isWhitespace(tmp) && Character.isISOControl(tmp)) {
          c++;
        }
        if (c >= 5) {
          retval = false;
          break;
        }
      }
    } catch (Exception e) {
      TFACLogger.logger.error("FileHelper : Exception in isAsciiText: " + e.getMessage());
    } finally {
      if (null != fis) {
        fis.close();
      }
    }

    TFACLogger.logger.debug("ASCII test result " + retval + " : " + file);
    return retval;
  }

  /**
   * Check if the byte[] is ASCII text
   * 
   * @param bytes
   * @return
   */
  public static boolean isValidASCII(byte[] bytes) {
    // True for an empty array. Otherwise every decoded char must lie in 1 to 254, so a NUL or any
    // char from 255 up makes it false.
    boolean retval = true;
    String tests = new String(bytes);
    for (int i = 0; i < tests.length(); i++) {
      char c = tests.charAt(i);
      if ((0 >= (int) c) || ((int) c >= 255)) {
        retval = false;
        break;
      }
    }
    return (retval);
  }

  /**
   * Get the current position for the content
   * 
   * @param bytes bytes array of file content
   * @return
   */
  public static long getCurrentPosition(byte[] bytes) {
    // Counts the decoded chars before the first one outside 1 to 254. For example, "ab\0cd" gives
    // 2. The count matches a byte offset only when each byte decodes to exactly one char.
    long retval = 0;
    String tests = new String(bytes);
    for (int i = 0; i < tests.length(); i++) {
      char c = tests.charAt(i);
      if ((0 >= (int) c) || ((int) c >= 255)) {
        break;
      }

      retval++;
    }
    return (retval);
  }

  /**
   * Calculates the size of a directory
   * 
   * @param dirPath
   * @return
   */
  public static long sizeOfDirectory(String dirPath) {
    // An AtomicLong lets the anonymous visitor add to a total that the method returns afterwards.
    AtomicLong size = new AtomicLong(0);
    Path path = Paths.get(dirPath);
    try {
      Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          // Only files reach visitFile, so directory entries add nothing. Links are not followed,
          // so a symbolic link adds its own size.
          size.addAndGet(attrs.size());
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
          // Unreadable entries are skipped and the walk goes on. A start path that cannot be read
          // lands here, so the result is 0.
          TFACLogger.logger.warn("Exception in sizeOfDirectory visitFileFailed : " + exc.getMessage(), exc);
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (Exception e) {
      TFACLogger.logger.warn("Exception in sizeOfDirectory() : " + e.getMessage(), e);
    }
    return size.longValue();
  }

  /**
   * Sets the file owner, optionally recursively
   * 
   * @param path directory path
   * @param user name of user
   * @param group group name
   * @param recursive walk the whole tree
   * @return boolean
   */
  public static boolean setOwner(String path, String user, String group, boolean recursive) {
    boolean retval = false;
    if (Properties.isWindows()) {
      return retval;
    }
    // An empty group name is treated like null, so the group is left unchanged.
    if (group != null && group.length() == 0) {
      group = null;
    }
    if (!recursive) {
      return setOwner(path, user, group);
    } else {
      try {
        // Both principals are looked up once before the walk. An unknown user or group ends in the
        // catch below and returns false before any file is touched.
        final UserPrincipal userPrincipal = FileSystems.getDefault().getUserPrincipalLookupService()
            .lookupPrincipalByName(user);
        final GroupPrincipal groupPrincipal = (group != null)
            ? FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByGroupName(group) : null;
        Files.walkFileTree(Paths.get(path), new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            // Only entries passed to visitFile are changed, and with NOFOLLOW_LINKS a link is
            // changed itself, not its target. Directories reach only the pre- and post-visit
            // callbacks, which are not overridden, so their own owner and group stay as they were.
            Files.getFileAttributeView(file, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
                .setOwner(userPrincipal);
            if (groupPrincipal != null) {
              Files.getFileAttributeView(file, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
                  .setGroup(groupPrincipal);
            }
            return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult visitFileFailed(Path file, IOException exc) {
            TFACLogger.logger.warn("Exception in setFileOwner() visitFileFailed : " + exc.getMessage(), exc);
            return FileVisitResult.CONTINUE;
          }
        });
        // True once the walk completes, even when entries were skipped in visitFileFailed. An
        // IOException thrown from visitFile stops the walk and gives false.
        retval = true;
      } catch (Exception e) {
        TFACLogger.logger.error("Exception in recursive setFileOwner() : " + e.getMessage(), e);
        retval = false;
      }
    }
    return retval;
  }

  /**
   * Sets the file owner
   * 
   * @param path path
   * @param user name of user
   * @param group group name
   * @return boolean
   */
  public static boolean setOwner(String path, String user, String group) {
    boolean retval = false;
    if (Properties.isWindows()) {
      return retval;
    }
    if (group != null && group.length() == 0) {
      group = null;
    }
    try {
      // The group is changed only after the owner change has succeeded.
      retval = setOwner(path, user);
      if (retval && group != null) {
        GroupPrincipal groupPrincipal = FileSystems.getDefault().getUserPrincipalLookupService()
            .lookupPrincipalByGroupName(group);
        Files.getFileAttributeView(Paths.get(path), PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS)
            .setGroup(groupPrincipal);
        retval = true;
      }
    } catch (Exception e) {
      TFACLogger.logger.error("Exception in setFileOwner() for : " + path + " : " + e.getMessage(), e);
      retval = false;
    }
    return retval;
  }

  /**
   * Sets the file owner
   * 
   * @param path path
   * @param user name of user
   * @return boolean
   */
  public static boolean setOwner(String path, String user) {
    boolean retval = false;
    try {
      UserPrincipal userPrincipal = FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(user);
      // Unlike the other ownership methods, this one has no Windows check. Any failure there is
      // caught and returns false.
      Files.setOwner(Paths.get(path), userPrincipal);
      retval = true;
    } catch (Exception e) {
      TFACLogger.logger.error("Exception in setFileOwner() for : " + path + " : " + e.getMessage(), e);
      retval = false;
    }
    return retval;
  }

  /**
   * Sets the group owner
   * 
   * @param path path
   * @param group name of the group
   * @return boolean
   */
  public static boolean setGroupOwner(String path, String group) {
    boolean retval = false;
    if (Properties.isWindows()) {
      return retval;
    }
    try {
      GroupPrincipal groupPrincipal = FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByGroupName(group);
      Files.getFileAttributeView(Paths.get(path), PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(groupPrincipal);
      retval = true;
    } catch (Exception e) {
      TFACLogger.logger.error("Exception in setGroupOwner() for : " + path + " : " + e.getMessage(), e);
      retval = false;
    }
    return retval;
  }

  /**
   * Set POSIX permissions
   * 
   * @param path path
   * @param perm permission string
   * @return boolean
   */
  public static boolean setPermission(String path, String perm) {
    boolean retval = false;
    if (Properties.isWindows()) {
      return retval;
    }
    try {
      // The permission string must use the nine-character form, such as "rwxr-x---". Any other
      // form makes fromString throw, and the catch returns false.
      Files.setPosixFilePermissions(Paths.get(path), PosixFilePermissions.fromString(perm));
      retval = true;
    } catch (Exception e) {
      TFACLogger.logger.error("Exception in setPermission() for : " + path + " : " + e.getMessage(), e);
      retval = false;
    }
    return retval;
  }

  /**
   * Set POSIX permissions
   * 
   * @param path path
   * @param perm permission string
   * @param recursive walk the whole tree
   * @return boolean
   */
  public static boolean setPermission(String path, String perm, boolean recursive) {
    boolean retval = false;
    if (Properties.isWindows()) {
      return retval;
    }
    if (!recursive) {
      return setPermission(path, perm);
    } else {
      try {
        // Directories get no permission change, because only visitFile sets permissions.
        Files.walkFileTree(Paths.get(path), new SimpleFileVisitor<Path>() {
          @Override
          public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            // The string is parsed again for each file. A malformed string throws from the first
            // file, the exception leaves walkFileTree, and the catch below returns false.
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString(perm));
            return FileVisitResult.CONTINUE;
          }

          @Override
          public FileVisitResult visitFileFailed(Path file, IOException exc) {
            TFACLogger.logger.warn("Exception in setPermission() visitFileFailed : " + exc.getMessage(), exc);
            return FileVisitResult.CONTINUE;
          }
        });
        retval = true;
      } catch (Exception e) {
        TFACLogger.logger.error("Exception in recursive setPermission() : " + e.getMessage(), e);
        retval = false;
      }
    }
    return retval;
  }

  /**
   * Copy file from source to destination
   * 
   * @param source
   * @param destination
   * @param commandOptions unused
   */
  public static void copy(String source, String destination, String commandOptions) {
    TFACLogger.logger.debug("Copy - Source: " + source + " " + "Destination: " + destination);
    try {
      // An existing destination is overwritten. A failure is only logged, so callers cannot tell
      // whether the copy happened. For a directory source, Files.copy creates only the directory
      // itself, not its contents.
      Files.copy(Paths.get(source), Paths.get(destination), StandardCopyOption.REPLACE_EXISTING);
    } catch (Exception e) {
      TFACLogger.logger.warn("Exception in copy() " + e.getMessage(), e);
    }
  }

  /**
   * Returns the file owner
   * 
   * @param filePath file path
   * @return
   */
  public static String getFileOwner(String filePath) {
    return getFileOwner(Paths.get(filePath));
  }

  /**
   * Returns the file owner
   * 
   * @param filePath file path
   * @return
   */
  public static String getFileOwner(Path filePath) {
    String fileOwner = null;

    // The result stays null when the path does not exist or when the owner lookup fails.
    if (Files.exists(filePath)) {
      try {
        fileOwner = Files.getOwner(filePath).getName();
      } catch (Exception e) {
        TFACLogger.logger.error("Exception in getFileOwner() : " + e.getMessage(), e);
      }
    }
    TFACLogger.logger.debug("File Owner in getFileOwner() : " + fileOwner);
    return fileOwner;
  }

  /**
   * Returns the group name for a user
   * 
   * @param user system user
   * @return
   */
  public static String getGroupName(String user) {
    String group = "";
    // The default path applies unless the platform checks below pick the Solaris or AIX binary
    // instead.
    String command = "/usr/bin/id -g -n " + user;
    if (Properties.isSolaris()) {
      command = "/usr/xpg4/bin/id -g -n " + user;
    }
    if (Properties.isAIX()) {
      command = "/bin/id -g -n " + user;
    }
    // If Security.hasInValidChars flags the command, the method returns "" without running
    // anything.
    if (Security.hasInValidChars(command)) {
      return group;
    }
    TFACLogger.logger.debug("Command in getGroupName() : " + command);
    try {
      // Runtime.exec splits the command on whitespace, so the user name becomes one or more
      // separate arguments.
      Process p = Runtime.getRuntime().exec(command);
      BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
      // Only the first line of output is used. If id prints nothing, readLine returns null, and
      // null is what the method returns.
      group = stdInput.readLine();
      stdInput.close();
      // The output is read before waitFor, so the child is never left blocked on a full pipe for
      // this single line.
      p.waitFor();
    } catch (Exception e) {
      TFACLogger.logger.error("Exception in getGroupName : " + e.getMessage(), e);
    }
    TFACLogger.logger.debug("Group Name in getGroupName() : " + group);
    return group;
  }

  /**
   * Create a zip file
   * 
   * @param sourceDir
   * @param zipFile
   * @throws IOException
   */
  public static void zipDirectory(String sourceDir, String zipFile) throws IOException {
    Path sourceDirectory = Paths.get(sourceDir);
    Path zipPath = Paths.get(zipFile);

    // Try-with-resources closes the ZipOutputStream, which writes the archive's central directory,
    // before the file stream. An IOException from the walk propagates to the caller and leaves the
    // archive incomplete.
    try (FileOutputStream fos = new FileOutputStream(zipPath.toFile());
        ZipOutputStream zipOutputStream = new ZipOutputStream(fos)) {
      Files.walkFileTree(sourceDirectory, new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          // Entry names are relative to the source directory, so the archive has no leading root
          // folder. File bytes are streamed into the open entry, which is closed before the next
          // entry starts.
          zipOutputStream.putNextEntry(new ZipEntry(sourceDirectory.relativize(file).toString()));
          Files.copy(file, zipOutputStream);
          zipOutputStream.closeEntry();
          return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
          // A trailing slash marks a directory entry. The source root relativizes to an empty
          // path, so it gets no entry of its own.
          if (dir.equals(sourceDirectory)) {
            return FileVisitResult.CONTINUE;
          }
          zipOutputStream.putNextEntry(new ZipEntry(sourceDirectory.relativize(dir).toString() + "/"));
          zipOutputStream.closeEntry();
          return FileVisitResult.CONTINUE;
        }
      });
    }
  }
}
