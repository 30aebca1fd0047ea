/*
 * Returns a new random (version 4) UUID in its 36-character hyphenated form.
 */
package oracle.rat.tfa.util;

import java.util.UUID;

public class GenerateUUID {
  public static String getUUID() {
    return UUID.randomUUID().toString();
  }
}
