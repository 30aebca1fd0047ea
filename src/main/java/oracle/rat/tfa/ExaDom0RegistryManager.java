package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The Exadata dom0 host registered with this node, kept by its registration in
 * internal/exadom0.txt (the host name on the first line).
 */
public class ExaDom0RegistryManager {

  /**
   * Null when no dom0 is registered.
   */
  public static String getRegisteredExaDom0Host() {
    File registry = new File(Properties.internalDir + File.separator + "exadom0.txt");
    if (!registry.exists()) {
      return null;
    }
    try {
      for (String line : Files.readAllLines(registry.toPath(), StandardCharsets.UTF_8)) {
        if (line.trim().length() > 0) {
          return line.trim();
        }
      }
    } catch (IOException e) {
      TFACLogger.logger.error("ExaDom0RegistryManager : failed to read " + registry + " : " + e.getMessage());
    }
    return null;
  }
}
