package oracle.rat.tfa.util;

/**
 * Status and trace text from the entity classes, sent to the main log. Trace levels above 3 go
 * to trace, the rest to debug.
 */
public class Output {
  public static void print(String message) {
    TFACLogger.logger.info(message);
  }

  public static void printTrace(String message, int level) {
    if (level > 3) {
      TFACLogger.logger.trace(message);
    } else {
      TFACLogger.logger.debug(message);
    }
  }
}
