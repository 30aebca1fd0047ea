/*
 * Looks up a message text by id in the locale's resource bundle, fills in its arguments and
 * prefixes the id in catalogue form.
 */
package oracle.rat.tfa.nls;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Writes catalogued messages ("TFA-nnnnn: text") from the tfamsg resource bundle.
 */
public class Omsg {
  private final ResourceBundle messages;

  public Omsg(String languageTag, String language, String encoding, String country) {
    messages = ResourceBundle.getBundle("oracle.rat.tfa.nls.tfamsg", new Locale(language, country));
  }

  public void write(PrintWriter out, String msgId, String... args) {
    out.println(format(msgId, args));
  }

  String format(String msgId, String... args) {
    String text;
    try {
      text = MessageFormat.format(messages.getString(msgId), (Object[]) args);
    } catch (MissingResourceException e) {
      // An unknown id still prints, with the arguments joined by spaces as its text.
      text = String.join(" ", args);
    }
    // Splits the id after three characters, e.g. TFA00001 becomes TFA-00001; an id shorter than
    // three characters throws.
    return msgId.substring(0, 3) + "-" + msgId.substring(3) + ": " + text;
  }
}
