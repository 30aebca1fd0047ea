/*
 * Checks Security.validate for each ValidateType. Accepted input is returned, and for EXECUTABLE
 * it comes back as its real path. Rejected input throws the exception specific to that type.
 * Properties loads once from a static temporary home, so files a test creates there (a.txt,
 * install, .jo_DOLLAR_hn) remain for the other tests in the class.
 */
package oracle.rat.tfa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.exceptions.TFAArgValidationException;
import oracle.rat.tfa.exceptions.TFADirValidationException;
import oracle.rat.tfa.exceptions.TFAExeValidationException;
import oracle.rat.tfa.exceptions.TFAFileValidationException;
import oracle.rat.tfa.exceptions.TFAHostValidationException;
import oracle.rat.tfa.exceptions.TFAIntegerValidationException;
import oracle.rat.tfa.exceptions.TFAStringValidationException;
import oracle.rat.tfa.exceptions.TFAUserValidationException;

class SecurityTest {
  @TempDir
  static Path home;

  @BeforeAll
  static void installHome() {
    Properties.load(home.toString());
  }

  @Test
  void textKinds() throws Exception {
    assertEquals("42", Security.validate("42", ValidateType.INTEGER));
    assertThrows(TFAIntegerValidationException.class, () -> Security.validate("4x", ValidateType.INTEGER));
    assertEquals("abc123", Security.validate("abc123", ValidateType.STRING));
    // A space makes STRING fail, while letters and digits alone pass.
    assertThrows(TFAStringValidationException.class, () -> Security.validate("abc 123", ValidateType.STRING));
    assertEquals("node-1.example.com", Security.validate("node-1.example.com", ValidateType.HOSTNAME));
    // Hyphens and dots pass as a hostname but an underscore does not.
    assertThrows(TFAHostValidationException.class, () -> Security.validate("node_1", ValidateType.HOSTNAME));
    assertEquals("-since 1h", Security.validate("-since 1h", ValidateType.ARGUMENT));
    // A plain option and value pass as ARGUMENT; appending "; rm -rf /" makes the same text fail.
    assertThrows(TFAArgValidationException.class, () -> Security.validate("-since 1h; rm -rf /", ValidateType.ARGUMENT));
  }

  @Test
  void pathKinds() throws Exception {
    Path file = Files.createFile(home.resolve("a.txt"));
    assertEquals(file.toString(), Security.validate(file.toString(), ValidateType.FILE));
    // A directory is rejected as FILE, and the next two lines show the reverse for DIRECTORY.
    assertThrows(TFAFileValidationException.class, () -> Security.validate(home.toString(), ValidateType.FILE));
    assertEquals(home.toString(), Security.validate(home.toString(), ValidateType.DIRECTORY));
    assertThrows(TFADirValidationException.class, () -> Security.validate(file.toString(), ValidateType.DIRECTORY));
    // An empty string passes DIRECTORY_ALLOW_EMPTY and is returned unchanged.
    assertEquals("", Security.validate("", ValidateType.DIRECTORY_ALLOW_EMPTY));
    // TFA_HOME is rejected until the home contains an install subdirectory, which is created just
    // below.
    assertThrows(TFADirValidationException.class, () -> Security.validate(home.toString(), ValidateType.TFA_HOME));
    Files.createDirectory(home.resolve("install"));
    assertEquals(home.toString(), Security.validate(home.toString(), ValidateType.TFA_HOME));
    // /bin/sh may be a symbolic link, and validate returns the resolved path, so the expected
    // value goes through toRealPath as well.
    String sh = new File("/bin/sh").toPath().toRealPath().toString();
    assertEquals(sh, Security.validate("/bin/sh", ValidateType.EXECUTABLE));
    // A plain text file, not an executable, is rejected as EXECUTABLE.
    assertThrows(TFAExeValidationException.class, () -> Security.validate(file.toString(), ValidateType.EXECUTABLE));
  }

  @Test
  void userNeedsAccess() throws Exception {
    assertEquals("root", Security.validate("root", ValidateType.USER));
    // The dollar sign makes this user fail until home holds a directory named .jo_DOLLAR_hn, the
    // name with $ spelled as _DOLLAR_; root passes without any such directory.
    assertThrows(TFAUserValidationException.class, () -> Security.validate("jo$hn", ValidateType.USER));
    Files.createDirectory(home.resolve(".jo_DOLLAR_hn"));
    assertEquals("jo$hn", Security.validate("jo$hn", ValidateType.USER));
  }
}
