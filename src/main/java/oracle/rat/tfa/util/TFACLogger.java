/*
 * Builds a log4j2 configuration in code when the class loads and exposes one logger for each entry
 * of NAMES. configure picks the log directory and reads the rotation limits. For each name it then
 * registers a size-rolled file appender and a logger bound only to that appender, with the root
 * logger turned off.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileInputStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.ComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

import oracle.rat.tfa.CommandLine;

/**
 * The daemon's loggers. Each writes its own rolling file under the install's log directory
 * (the client's log directory when CommandLine.logDir is set). File size (MB) and count come from
 * maxLogSize and maxLogCount in the install's config.properties.
 */
public class TFACLogger {
  /**
   * Each name serves as both an appender name and a logger name; a logger field below reaches a
   * file only if it uses one of these names.
   */
  private static final String[] NAMES = { "tfa", "collection", "isa", "inventory", "handler", "scan",
      "alert", "index", "stat", "client" };

  static {
    // Static initializers run in source order, so this block runs before the logger fields below
    // are created, and those loggers attach to the built configuration.
    configure();
  }

  public static final Logger logger = LogManager.getLogger("tfa");
  public static final Logger collectionlogger = LogManager.getLogger("collection");
  public static final Logger isalogger = LogManager.getLogger("isa");
  public static final Logger inventorylogger = LogManager.getLogger("inventory");
  public static final Logger handlerlogger = LogManager.getLogger("handler");
  public static final Logger scanlogger = LogManager.getLogger("scan");
  public static final Logger alertlogger = LogManager.getLogger("alert");
  public static final Logger indexlogger = LogManager.getLogger("index");
  public static final Logger statlogger = LogManager.getLogger("stat");
  public static final Logger clientlogger = LogManager.getLogger("client");

  private static void configure() {
    // Set before the configuration is initialized, so log4j registers no shutdown hook of its own.
    System.setProperty("log4j2.shutdownHookEnabled", "false");
    String tfaHome = System.getProperty("tfaHome");
    String dir;
    // The directory is chosen in this order: the client's log directory, then the home's log
    // directory, then tfa/log under the temp directory.
    if (CommandLine.logDir != null) {
      dir = CommandLine.logDir;
    } else if (tfaHome != null) {
      dir = tfaHome + File.separator + "log";
    } else {
      dir = System.getProperty("java.io.tmpdir") + File.separator + "tfa" + File.separator + "log";
    }

    java.util.Properties config = new java.util.Properties();
    if (tfaHome != null) {
      try (FileInputStream in = new FileInputStream(tfaHome + File.separator + "internal" + File.separator
          + "config.properties")) {
        config.load(in);
      } catch (Exception e) {
        // defaults below
      }
    }
    // A missing or unreadable config.properties leaves these at 50 MB per file and 10 files.
    String size = config.getProperty("maxLogSize", "50").trim();
    String count = config.getProperty("maxLogCount", "10").trim();

    ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
    builder.setConfigurationName("tfa");
    builder.setStatusLevel(Level.ERROR);
    builder.add(builder.newRootLogger(Level.OFF));
    for (String name : NAMES) {
      // "tfa" writes tfa.log and each other name writes tfa_<name>.log; for example
      // tfa_handler.log rolls over to tfa_handler.1.log.
      String file = dir + File.separator + (name.equals("tfa") ? "tfa" : "tfa_" + name);
      ComponentBuilder<?> policies = builder.newComponent("Policies")
          .addComponent(builder.newComponent("SizeBasedTriggeringPolicy").addAttribute("size", size + " MB"));
      // With createOnDemand, a file is created only at its first write.
      builder.add(builder.newAppender(name, "RollingFile")
          .addAttribute("fileName", file + ".log")
          .addAttribute("filePattern", file + ".%i.log")
          .addAttribute("createOnDemand", true)
          .add(builder.newLayout("PatternLayout").addAttribute("pattern", "%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level [%t] %msg%n%throwable"))
          .addComponent(policies)
          .addComponent(builder.newComponent("DefaultRolloverStrategy").addAttribute("max", count)));
      // With additivity off and the root logger off, each message goes only to its own logger's
      // file, and levels below INFO are dropped.
      builder.add(builder.newLogger(name, Level.INFO).add(builder.newAppenderRef(name))
          .addAttribute("additivity", false));
    }
    Configurator.initialize(builder.build());
  }
}
