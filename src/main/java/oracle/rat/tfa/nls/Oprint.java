/*
 * Formats the same way as write, but always to standard output instead of a given writer.
 */
package oracle.rat.tfa.nls;

/**
 * Prints catalogued messages to standard output.
 */
public class Oprint extends Omsg {
  public Oprint(String languageTag, String language, String encoding, String country) {
    super(languageTag, language, encoding, country);
  }

  public void print(String msgId, String... args) {
    System.out.println(format(msgId, args));
  }
}
