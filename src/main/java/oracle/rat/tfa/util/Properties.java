/*
 * Builds every install path from one home directory and reads the install settings into static
 * fields. load runs in three steps: it first lays out the fixed paths under the home, then reads
 * tfa_setup.txt, where each absent key takes a default, and last reads the trust store password.
 * Most getters return these static fields. A few read a file, a system property or a remote node
 * on each call. The single instance holds no state of its own and only offers a few non-static
 * accessors over the same static fields.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.exceptions.TFAValidationException;

/**
 * The install's settings. The install home is given by the system property tfaHome; the setup file
 * (tfa_setup.txt) in it and internal/ssl.properties supply the rest. Loaded when the class loads.
 */
public class Properties {
  /**
   * Splits on a colon that is not followed by a backslash, so a colon with a backslash after it
   * stays inside one argument.
   */
  public static final String TFAARGSEP = ":(?!\\\\)";

  public static String tfaHome;
  public static String ahfHome;
  public static String tfaBase;
  public static String dataDir;
  public static String internalDir;
  public static String commonDataDir;
  public static String logDir;
  public static String outputDir;
  public static String inventoryDir;
  public static String tmpDir;
  public static String extDir;
  public static String resourcesDir;
  public static File dbHome;

  public static String tfaPropertiesFile;
  public static String configPropertiesFile;
  public static String removedHostsFile;
  public static String inventoryXMLFile;
  public static String tfaDirectoriesFile;
  public static String cookiesFile;
  public static String filesWithNoFileTypes;
  public static String diagcollectFile;
  private static String portMappingFile;
  private static String nonRootPortFile;

  public static String trustStore;
  public static String trustStorePassword;

  public static String tfaVersion;
  public static String buildVersion;
  public static String buildId;
  /**
   * load never assigns this, so it stays null unless it is set from outside.
   */
  public static String timezone = null;
  public static String envType;
  public static String nodeType;
  public static String installType;
  public static String daemonOwner;
  public static String adeUser;
  public static String oracleBase;
  public static String perlexe;
  public static String tfactl;
  public static boolean publicIp = false;
  public static boolean samplingEnabled = false;
  public static boolean tfamlRun = false;
  public static boolean isCloud = false;
  /**
   * Captured when the class initializes, at about the time load runs.
   */
  public static Date tfaStartTime = new Date();

  private static String crsHome;
  private static String clusterName;
  private static String environment;
  private static String srNumber;
  private static String runMode;
  private static boolean supportMode;
  private static String tfaCookie;
  private static Properties instance = null;

  static {
    // Falls back to the working directory when the tfaHome system property is absent. A missing
    // setup file does not stop loading, since read returns empty properties and every setup value
    // then takes its default.
    load(System.getProperty("tfaHome", System.getProperty("user.dir")));
  }

  public static synchronized Properties getInstance() {
    if (instance == null) {
      // Created lazily under the class lock. It only gives access to the non-static methods.
      instance = new Properties();
    }
    return instance;
  }

  private Properties() {
  }

  static void load(String home) {
    // The path is made absolute so the derived paths do not depend on the working directory.
    // tfaBase is the parent with a trailing separator, so /u01/ahf/tfa gives /u01/ahf/.
    tfaHome = new File(home).getAbsolutePath();
    tfaBase = new File(tfaHome).getParent() + File.separator;
    // The data directory is the home itself, so the trust store below resolves to
    // <home>/client.jks.
    dataDir = tfaHome;
    internalDir = tfaHome + File.separator + "internal";
    commonDataDir = tfaHome + File.separator + "data";
    logDir = tfaHome + File.separator + "log";
    outputDir = tfaHome + File.separator + "output";
    // The inventory sits under output, not directly under the home.
    inventoryDir = outputDir + File.separator + "inventory";
    tmpDir = tfaHome + File.separator + "tmp";
    extDir = tfaHome + File.separator + "ext";
    resourcesDir = tfaHome + File.separator + "resources";
    dbHome = new File(tfaHome + File.separator + "db");

    tfaPropertiesFile = tfaHome + File.separator + "tfa_setup.txt";
    configPropertiesFile = internalDir + File.separator + "config.properties";
    removedHostsFile = internalDir + File.separator + "removed_hosts.txt";
    inventoryXMLFile = inventoryDir + File.separator + "inventory.xml";
    tfaDirectoriesFile = internalDir + File.separator + "tfa_directories.txt";
    cookiesFile = internalDir + File.separator + ".cookies";
    filesWithNoFileTypes = internalDir + File.separator + "filesWithNoFileTypes.txt";
    diagcollectFile = logDir + File.separator + "diagcollect.log";
    portMappingFile = internalDir + File.separator + "port_mapping.txt";
    nonRootPortFile = internalDir + File.separator + "nonroot_port.txt";

    java.util.Properties setup = read(tfaPropertiesFile);
    // java.util.Properties strips leading blanks from a value but keeps trailing ones, hence the
    // trim. "AHF_HOME=/u01/ahf  " gives "/u01/ahf".
    ahfHome = setup.getProperty("AHF_HOME", tfaHome).trim();
    tfaVersion = setup.getProperty("TFA_VERSION", "").trim();
    // There is no separate build version key, so it always equals TFA_VERSION.
    buildVersion = tfaVersion;
    buildId = setup.getProperty("BUILD_ID", "").trim();
    // not empty: an SRDC component without exclude_on (read as "") must not match a plain host
    envType = setup.getProperty("ENV_TYPE", "NONE").trim();
    nodeType = setup.getProperty("NODE_TYPE", "").trim();
    // Blank values become null here, while ENVIRONMENT and NODE_TYPE default to "" instead;
    // callers must test each field the way it is set.
    oracleBase = emptyToNull(setup.getProperty("ORACLE_BASE"));
    perlexe = setup.getProperty("PERL", "/usr/bin/perl").trim();
    clusterName = emptyToNull(setup.getProperty("CLUSTER_NAME"));
    environment = setup.getProperty("ENVIRONMENT", "").trim();
    srNumber = emptyToNull(setup.getProperty("SR_NUMBER"));
    runMode = setup.getProperty("RUN_MODE", "daemon").trim();
    // parseBoolean is true only for "true" in any case, so "yes" or "1" gives false.
    supportMode = Boolean.parseBoolean(setup.getProperty("SUPPORT_MODE", "false").trim());
    publicIp = Boolean.parseBoolean(setup.getProperty("PUBLIC_IP", "false").trim());
    samplingEnabled = Boolean.parseBoolean(setup.getProperty("SAMPLING", "false").trim());
    // The owner is whichever user runs this JVM.
    daemonOwner = System.getProperty("user.name");
    tfactl = tfaHome + File.separator + "bin" + File.separator + (isWindows() ? "tfactl.bat" : "tfactl");
    crsHome = emptyToNull(System.getProperty("crsHome"));
    // This must come after crsHome is read. Without INSTALL_TYPE it defaults to GI when the
    // crsHome system property is non-blank, and to DB otherwise.
    installType = setup.getProperty("INSTALL_TYPE", crsHome != null ? "GI" : "DB").trim();

    trustStore = dataDir + File.separator + "client.jks";
    // The password is kept as it is stored; SocketManager decrypts it before use. It is null when
    // ssl.properties or the key is missing.
    trustStorePassword = read(internalDir + File.separator + "ssl.properties").getProperty("clientTrustStorePass");
  }

  private static java.util.Properties read(String file) {
    java.util.Properties props = new java.util.Properties();
    // A missing file is not an error and yields empty properties. A read failure is logged, and
    // whatever was loaded before it is returned.
    if (new File(file).exists()) {
      try (FileInputStream in = new FileInputStream(file)) {
        props.load(in);
      } catch (IOException e) {
        TFACLogger.logger.error("Properties : failed to read " + file, e);
      }
    }
    return props;
  }

  private static String emptyToNull(String value) {
    // "  /u01  " gives "/u01", while null and "   " both give null.
    return value == null || value.trim().length() == 0 ? null : value.trim();
  }

  public static String getTFAHome() {
    return tfaHome;
  }

  public static String getAHFHome() {
    return ahfHome;
  }

  public static String getCRSHome() {
    return crsHome;
  }

  public static void setCRSHome(String home) throws TFAValidationException {
    // crsHome changes only if validation passes, because the assignment runs after validate
    // returns. A null home throws NullPointerException at trim.
    crsHome = Security.validate(home.trim(), ValidateType.DIRECTORY);
  }

  public static String getPerlPath() {
    return perlexe;
  }

  public static String getTFACtl() {
    return tfactl;
  }

  public static String getOracleBase() {
    return oracleBase;
  }

  public static String getInstallType() {
    return installType;
  }

  public static String getTFARunMode() {
    return runMode;
  }

  public static String getEnvironment() {
    return environment;
  }

  public static String getSrOrBugNum() {
    return srNumber;
  }

  public static String getSrContext() {
    return srNumber;
  }

  public static boolean isSupportMode() {
    return supportMode;
  }

  public static String getTFABuildID() {
    // A .buildid file in internal wins over BUILD_ID from the setup file. It is read on each call,
    // and a read failure falls back to BUILD_ID.
    File buildFile = new File(internalDir + File.separator + ".buildid");
    if (buildFile.exists()) {
      try {
        return new String(Files.readAllBytes(buildFile.toPath()), StandardCharsets.UTF_8).trim();
      } catch (IOException e) {
        TFACLogger.logger.error("Properties : failed to read " + buildFile, e);
      }
    }
    return buildId;
  }

  public static synchronized String getTFACookie() {
    if (tfaCookie == null) {
      // Generated once per JVM. The lock makes concurrent first callers all get the same value.
      tfaCookie = UUID.randomUUID().toString();
    }
    return tfaCookie;
  }

  public static String getUserName() {
    return System.getProperty("user.name");
  }

  public static String getEscapedUserName(String user) {
    // "ora$adm" gives "ora_DOLLAR_adm".
    return user.replace("$", "_DOLLAR_");
  }

  public static String getLogTime() {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe to share.
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
  }

  public static boolean isWindows() {
    // os.name is lowercased before the prefix test, so "Windows Server" matches.
    return System.getProperty("os.name").toLowerCase().startsWith("windows");
  }

  public static boolean isSolaris() {
    String os = System.getProperty("os.name").toLowerCase();
    // Solaris reports os.name as "SunOS", hence both prefixes.
    return os.startsWith("sunos") || os.startsWith("solaris");
  }

  public static boolean isAIX() {
    return System.getProperty("os.name").toLowerCase().startsWith("aix");
  }

  public static boolean isLinux() {
    return System.getProperty("os.name").toLowerCase().startsWith("linux");
  }

  public static boolean isExadataConfigured() {
    // Configured means internal/cellnames.txt exists. This is checked on each call, so creating
    // the file later changes the answer.
    return new File(internalDir + File.separator + "cellnames.txt").exists();
  }

  public static boolean isExadata() {
    return isExadataConfigured();
  }

  public static boolean isGridInfrastructure() {
    // Follows crsHome, so a successful setCRSHome turns this true.
    return crsHome != null;
  }

  public static boolean isTFAOnADE() {
    return "ADE".equals(nodeType);
  }

  public static String getAHFProperty(String home, String key) {
    // Reads ahf.properties under the home that is passed in, not under the loaded ahfHome.
    return Utilities.getpropertyValue(key, home + File.separator + "ahf.properties");
  }

  public static String getTFAProperty(java.util.Properties properties, String key) {
    String value = properties.getProperty(key);
    return value == null ? null : value.trim();
  }

  public static String getPropertyValue(String key, String file) {
    return Utilities.getpropertyValue(key, file);
  }

  public static String getRemoteTFAVersion(String host) {
    // Asks host over the node channel, with this host's name as the sender. The reply "TFA Version
    // : <v>" becomes "<v>".
    String reply = Utilities.processRequestOnRemoteNode(host,
        new Host().getHostname().trim() + ":checkversion:");
    return reply.replace("TFA Version : ", "").trim();
  }

  public static void moveFile(String src, String dst) throws IOException {
    FileUtils.moveFile(new File(src), new File(dst));
  }

  public static synchronized void writePortMappingToFile(Map<String, Integer> portMapping) {
    java.util.Properties props = new java.util.Properties();
    // The whole mapping is written, replacing the earlier file, so entries absent from portMapping
    // are dropped.
    for (Map.Entry<String, Integer> entry : portMapping.entrySet()) {
      props.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
    }
    try (FileOutputStream out = new FileOutputStream(portMappingFile)) {
      props.store(out, null);
    } catch (IOException e) {
      TFACLogger.logger.error("Properties : failed to write " + portMappingFile, e);
    }
  }

  public static void restartTFA() throws IOException {
    TFACLogger.alertlogger.error("Requesting TFA restart");
    // Only asks for a restart by creating or touching the marker file .initRestartTFA; the restart
    // itself is not done here.
    FileUtils.touch(new File(internalDir + File.separator + ".initRestartTFA"));
  }

  public String getNodeType() {
    return nodeType;
  }

  public String getClusterName() {
    return clusterName;
  }

  public void writeNonRootPortToFile(int port) throws IOException {
    File portFile = new File(nonRootPortFile);
    FileUtils.writeStringToFile(portFile, String.valueOf(port), StandardCharsets.UTF_8);
    // ownerOnly false makes the file readable by every user, so processes running as other users
    // can read the port.
    portFile.setReadable(true, false);
  }

  public String getRemoteTFAHome(String host) {
    // The raw reply is returned untrimmed, unlike getRemoteTFAVersion.
    return Utilities.processRequestOnRemoteNode(host, new Host().getHostname().trim() + ":printtfahome");
  }

  public String getWalletPass() {
    File passFile = new File(commonDataDir + File.separator + "wallet" + File.separator + ".walletpass");
    try {
      // The password file is data/wallet/.walletpass with its content trimmed. The result is null
      // when the file is absent or cannot be read.
      return passFile.exists() ? FileUtils.readFileToString(passFile, StandardCharsets.UTF_8).trim() : null;
    } catch (IOException e) {
      TFACLogger.logger.error("Properties : failed to read " + passFile, e);
      return null;
    }
  }
}
