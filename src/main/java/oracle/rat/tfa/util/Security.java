/*
 * Input checks that either return the checked value, often as an absolute path, or log to the
 * alert logger and throw a type-specific exception. Text checks reject shell metacharacters or
 * limit input to letters, digits and hostname characters. Path checks require an existing file,
 * directory or executable; an executable must also have an accepted owner and no group or other
 * write bit. The two validate overloads choose one of these checks from a ValidateType. The class
 * also reads the validity window of the first X.509 certificate in a keystore, and debug and
 * printStackTrace log to the client logger whenever CommandLine.logDir is set.
 */
package oracle.rat.tfa.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import oracle.rat.tfa.CommandLine;
import oracle.rat.tfa.TFAAccessManager;
import oracle.rat.tfa.exceptions.TFAArgValidationException;
import oracle.rat.tfa.exceptions.TFADirValidationException;
import oracle.rat.tfa.exceptions.TFAExeValidationException;
import oracle.rat.tfa.exceptions.TFAFileValidationException;
import oracle.rat.tfa.exceptions.TFAHostValidationException;
import oracle.rat.tfa.exceptions.TFAIntegerValidationException;
import oracle.rat.tfa.exceptions.TFAStringValidationException;
import oracle.rat.tfa.exceptions.TFAUserValidationException;
import oracle.rat.tfa.exceptions.TFAValidationException;

public final class Security {
  /**
   * (?s) lets . match newlines, so one $, backtick, ;, <, >, &, | or newline anywhere makes the
   * whole input match.
   */
  private static final String secPattern = "(?s).*[$`;<>&|\n]+.*";
  /**
   * Must list the same characters as secPattern, because getInvalidCharIndex scans this string and
   * not the regex.
   */
  private static final String secString = "$`;<>&|\n"; //Invalid characters
  
  /**
   * Returns true when any forbidden character is present, and logs the whole input when it is;
   * input must be non-null.
   */
  public static boolean hasInValidChars(String input) {
    boolean inputInvalid = Pattern.matches(secPattern, input);
    if (inputInvalid) {
      TFACLogger.alertlogger.error("Invalid chars in Input String : " + input);
    }

    return inputInvalid;
  }

  public static boolean hasInValidChars(String[] input) {
    // A space is not a forbidden character, so joining adds no false hits.
    return hasInValidChars(String.join(" ", input));
  }

  public static boolean isValidCommand(String input) {
    return !hasInValidChars(input);
  }

  public static boolean isValidCommand(String[] input) {
    return !hasInValidChars(input);
  }

  public static int getInvalidCharIndex(String[] input) {
    return getInvalidCharIndex(String.join(" ", input));
  }
  
  /**
   * Scans for each forbidden character in secString order, not for the leftmost bad position. For
   * "a;b$c", '$' is tried first and 3 is returned, even though ';' sits at 1; -1 means none was
   * found.
   */
  public static int getInvalidCharIndex(String input) {
    int index = -1;
    char[] secChars = secString.toCharArray();
    
    for (char secChar : secChars) {
      index = input.indexOf(secChar);
      if (index != -1) {
        break;
      }
    }

    return index;
  }

  /**
   * Returns the input unchanged, or null when it is null or empty. A trailing JSON argument may
   * hold metacharacters: if the "-json" marker is present, the input ends with "}" and no further
   * separator follows the marker, only the text before the marker is checked.
   */
  public static String validateArguments(String input) throws TFAArgValidationException {
    String validArg = null;
    if (input != null && input.length() > 0) {
      int jsonStart = input.indexOf("TFAARGSEP_-json_TFAARGSEP_{");
      if (jsonStart != -1 
          && input.endsWith("}")
          && input.indexOf("TFAARGSEP_", jsonStart + "TFAARGSEP_-json_TFAARGSEP_{".length()) == -1) {
        if (!Security.hasInValidChars(input.substring(0, jsonStart))) {
          return input;
        }
        TFACLogger.alertlogger.error("validateArguments Failed to validate Argument : " + input);
        throw new TFAArgValidationException("Failed to validate Argument : " + input);
      } else if (!Security.hasInValidChars(input)) {
        validArg = input;
      } else {
        TFACLogger.alertlogger.error("validateArguments Failed to validate Argument : " + input);
        throw new TFAArgValidationException("Failed to validate Argument : " + input);
      }
    }

    return validArg;
  }

  /**
   * Checks each element on its own and throws on the first bad one. A null or empty array yields
   * null, not an empty list.
   */
  public static List<String> validateArguments(String[] input) throws TFAArgValidationException {

    List<String> validatedArguments = null;

    if (input != null && input.length > 0) {
      validatedArguments = new ArrayList<>();
      for (String arg : input) {
        if (!Security.hasInValidChars(arg)) {
          validatedArguments.add(arg);
        } else {
          String exceptionMsg = "Failed to validate Argument : " + arg;
          TFACLogger.alertlogger.error("validateArguments " + exceptionMsg);
          throw new TFAArgValidationException("Failed to validate Argument : " + arg);
        }
      }
    }

    return validatedArguments;
  }

  public static Path validateExecutable(String exePath) throws TFAExeValidationException {
    Path executablePath = Paths.get(exePath);

    if (Files.notExists(executablePath)) {
      TFACLogger.alertlogger.error("validateExecutable input not found: " + exePath);
      throw new TFAExeValidationException("Executable not found");
    }

    if (Files.isDirectory(executablePath)) {
      TFACLogger.alertlogger.error("validateExecutable input is directory : " + exePath);
      throw new TFAExeValidationException("Executable is directory");
    }

    // A link is resolved first, so the owner, permission and executable checks below apply to its
    // target.
    if (Files.isSymbolicLink(executablePath)) {
      try {
        executablePath = executablePath.toRealPath();
      } catch (IOException ioErr) {
        TFACLogger.alertlogger.error("IOException while getting Real Path : " + exePath, ioErr);
        throw new TFAExeValidationException("Executable is SymLink and IOException while getting Real Path : " + ioErr.getMessage());
      }
    }

    if (!Properties.isWindows()) {
      String fileOwner = FileHelper.getFileOwner(executablePath);
      // Outside Windows, the owner must be root or the daemon owner, or on AIX also bin; an owner
      // that cannot be read is rejected.
      if (fileOwner == null
          || !(fileOwner.equalsIgnoreCase("root")
              || fileOwner.equalsIgnoreCase(Properties.daemonOwner)
              || (Properties.isAIX() && fileOwner.equalsIgnoreCase("bin")))) {
        TFACLogger.alertlogger.error("validateExecutable input is not owned by root : " + exePath);
        throw new TFAExeValidationException("Executable is not owned by root user");
      }
    }

    if (!Properties.isWindows()) {
      try {
        PosixFileAttributeView posixView = Files.getFileAttributeView(executablePath,
                                          PosixFileAttributeView.class);
        Set<PosixFilePermission> permissionSet = posixView.readAttributes().permissions();
        // Rejects a file that group or other users can write, since they could change what gets
        // run.
        if (permissionSet.contains(PosixFilePermission.GROUP_WRITE)
            || permissionSet.contains(PosixFilePermission.OTHERS_WRITE)) {
          TFACLogger.alertlogger.error("validateExecutable is writable by Group or Other users : " + exePath);
          throw new TFAExeValidationException("Executable is writable by Group or Other users");
        }
      } catch (IOException ioErr) {
        TFACLogger.logger.error("Exception in validateExecutable : " + ioErr);
      }
    }

    // The last check is whether this process may execute the file; the absolute path of the
    // resolved target is returned.
    if (Files.isExecutable(executablePath)) {
      return executablePath.toAbsolutePath();
    } else {
      throw new TFAExeValidationException("Executable Input is not Executable");
    }

  }

  public static Integer validateInteger(Integer input) throws TFAIntegerValidationException {
    return validateInteger(input.toString());
  }

  /**
   * Null, empty and unparsable input all throw. parseInt accepts a sign, so "-5" passes and "12a"
   * fails.
   */
  public static Integer validateInteger(String input) throws TFAIntegerValidationException {
    Integer validatedInput = null;
    if (input != null && input.length() > 0) {
      try {
        Integer intValue = Integer.parseInt(input);
        validatedInput = intValue;

      } catch (NumberFormatException ne) {
        TFACLogger.logger.error("NumberFormatException in validateInteger() : " + input);
        validatedInput = null;
      }
    }

    if (validatedInput != null) {
      return validatedInput;
    } else {
      throw new TFAIntegerValidationException("Failed to validate Integer");
    }
  }

  //Regex alphanumeric strings without any white space
  private static final String STRING_REGEX_VALIDATION = "^[A-Za-z0-9]*$"; 

  public static String validateString(String input) throws TFAStringValidationException {
    String ansString = null;
    // The length test rejects the empty string, which the * in the pattern would otherwise match.
    if (input != null && input.length() > 0 && input.matches(STRING_REGEX_VALIDATION)) {
      ansString = input;
    } 
    
    if (ansString != null) {
      return ansString;
    } else {
      throw new TFAStringValidationException("Failed to validate String");
    }
  }

  /**
   * Unlike executables, symbolic links are rejected here instead of being resolved.
   */
  public static Path validateFile(String input) throws TFAFileValidationException {
    Path file = Paths.get(input);

    if (Files.notExists(file)) {
      TFACLogger.alertlogger.error("validateFile not found : " + input);
      throw new TFAFileValidationException("File not found");
    } else if (Files.isDirectory(file)) {
      TFACLogger.alertlogger.error("validateFile is directory : " + input);
      throw new TFAFileValidationException("File is directory");
    } else if (Files.isSymbolicLink(file)) {
      TFACLogger.alertlogger.error("validateFile is Symbolic Link : " + input);
      throw new TFAFileValidationException("File is symbolic link");
    } else {
      return file.toAbsolutePath();
    }
  }

  public static Path validateDirectory(String dirPath) throws TFADirValidationException {
    return validateDirectory(dirPath, false);
  }

  /**
   * With allowEmpty set, an empty string skips the existence checks and comes back as an empty
   * relative path.
   */
  public static Path validateDirectory(String dirPath, Boolean allowEmpty) throws TFADirValidationException {
    Path directory = Paths.get(dirPath);

    if (dirPath.length() == 0 && allowEmpty == true) {
      return directory;
    }

    if (Files.notExists(directory)) {
      TFACLogger.alertlogger.error("validateDirectory not found : " + dirPath);
      throw new TFADirValidationException("Directory not found");
    } else if (Files.isSymbolicLink(directory)) {
      TFACLogger.alertlogger.error("validateDirectory is Symbolic Link : " + dirPath);
      throw new TFADirValidationException("Directory is symbolic link");
    } else if (Files.isDirectory(directory)) {
      return directory.toAbsolutePath();
    } else {
      throw new TFADirValidationException("input String is not directory");
    }
  }

  //Regex hostname string without any white space
  private static final String HOSTNAME_VALIDATION_REGEX = "^[A-Za-z0-9\\.\\-]+$"; 

  public static String validateHostname(String hostname) throws TFAHostValidationException {
    String remoteHostname = null;
    if (hostname != null && hostname.length() > 0 && hostname.matches(HOSTNAME_VALIDATION_REGEX)) {
      remoteHostname = hostname;
    } 
    
    if (remoteHostname != null) {
      return remoteHostname;
    } else {
      throw new TFAHostValidationException("Failed to validate input Host : " + hostname);
    }
  }

  /**
   * The path must be a real directory with an "install" subdirectory; /opt/x passes only if
   * /opt/x/install is a directory.
   */
  public static String validateTFAHome(String input)
      throws TFADirValidationException {
    String tfaHome = null;
    Path inputDir = null;

    inputDir = validateDirectory(input);
    Path installDir = Paths.get(inputDir.toString(), "install");
    if (!Files.notExists(installDir) && Files.isDirectory(installDir)) {
      tfaHome = inputDir.toString();
    } else {
      TFACLogger.alertlogger.error("Failed to validate TFA_HOME : " + input);
      throw new TFADirValidationException("Failed to validate TFA_HOME");
    }

    return tfaHome;
  }

  /**
   * Access is decided by TFAAccessManager.checkUserAccess, and on success the name is returned
   * unchanged.
   */
  public static String validateTFAUser(String input) throws TFAUserValidationException {
    String tfaUser = null;

    if (TFAAccessManager.checkUserAccess(input)) {
      tfaUser = input;
    } else {
      TFACLogger.alertlogger.error("Failed to validate TFA User : " + input);
      throw new TFAUserValidationException("Failed to validate USER");
    }

    return tfaUser;
  }

  /**
   * INTEGER is the only type supported for int input; any other type throws.
   */
  public static int validate(int input, ValidateType type)
      throws TFAValidationException {
    switch (type) {
    case INTEGER:
      return validateInteger(Integer.valueOf(input));
    default:
      String msg = "Invalid Input Type in validate() : " + type;
      TFACLogger.logger.error(msg);
      throw new TFAValidationException("Invalid ValidateType");
    }
  }
  
  /**
   * Path results are turned into strings. ARGUMENT can yield null for empty input, and that null
   * is returned.
   */
  public static String validate(String input, ValidateType type)
      throws TFAValidationException {
    String validatedInput = null;

    switch (type) {
    case INTEGER:
      validatedInput = validateInteger(input).toString();
      break;
    case EXECUTABLE:
      validatedInput = validateExecutable(input).toString();
      break;
    case STRING:
      validatedInput = validateString(input);
      break;
    case FILE:
      validatedInput = validateFile(input).toString();
      break;
    case DIRECTORY:
      validatedInput = validateDirectory(input, false).toString();
      break;
    case DIRECTORY_ALLOW_EMPTY:
      validatedInput = validateDirectory(input, true).toString();
      break;
    case HOSTNAME:
      validatedInput = validateHostname(input);
      break;
    case ARGUMENT:
      validatedInput = validateArguments(input);
      break;
    case USER:
      validatedInput = validateTFAUser(input);
      break;
    case TFA_HOME:
      validatedInput = validateTFAHome(input);
      break;
    default:
      String msg = "Invalid Input Type in validate() : " + type;
      TFACLogger.logger.error(msg);
      throw new TFAValidationException("Invalid ValidateType");
    }

    return validatedInput;
  }

  /**
   * Goes through the aliases and takes notAfter from the first certificate of type X.509. It
   * returns null when none is found or when any exception is caught and logged; the detour through
   * the default zone returns the same instant.
   */
  public static Instant getCertExpDate(KeyStore keyStore) {
    Date expDate = null;
    Instant expInstant = null;

    try {
      Enumeration<String> aliases = keyStore.aliases();

      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
        if (keyStore.getCertificate(alias).getType().equals("X.509")) {
          expDate = cert.getNotAfter();
          break;
        }
      }

      if (expDate != null) {
        ZoneId localZoneId = ZoneId.of(TimeZone.getDefault().getID());
        ZonedDateTime expZoneDateTime = ZonedDateTime.ofInstant(expDate.toInstant(), localZoneId);
  
        expInstant = expZoneDateTime.toInstant();
      }
    } catch (Exception ceException) {
      debug("Failed to get certficate expiry date");
      printStackTrace(ceException);
    }

    debug("Certificate Expiry Date : " + expInstant);

    return expInstant;
  }

  /**
   * Same alias walk as getCertExpDate, but returns notBefore of the first X.509 certificate, or
   * null.
   */
  public static Instant getCertValidFrom(KeyStore keyStore) {
    Date validFrom = null;
    Instant validFromInstant = null;

    try {
      Enumeration<String> aliases = keyStore.aliases();

      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
        if (keyStore.getCertificate(alias).getType().equals("X.509")) {
          validFrom = cert.getNotBefore();
          break;
        }
      }

      if (validFrom != null) {
        ZoneId localZoneId = ZoneId.of(TimeZone.getDefault().getID());
        ZonedDateTime validFromZoneDateTime = ZonedDateTime.ofInstant(validFrom.toInstant(), localZoneId);
        validFromInstant = validFromZoneDateTime.toInstant();
      }
    } catch (Exception ceException) {
      debug("Failed to get certficate validity date");
      printStackTrace(ceException);
    }

    debug("Certificate Valid From : " + validFromInstant);

    return validFromInstant;
  }

  /**
   * Writes to the client logger when CommandLine.logDir is set, and to the main logger otherwise.
   */
  public static void debug(String str) {
    if (CommandLine.logDir != null) {
      TFACLogger.clientlogger.debug(str);
    } else {
      TFACLogger.logger.debug(str);
    }
  }

  private static void printStackTrace(Exception exp) {
    if (CommandLine.logDir != null) {
      TFACLogger.clientlogger.error(exp.getMessage(), exp);
    } else {
      TFACLogger.logger.error(exp.getMessage(), exp);
    }
  }

}
