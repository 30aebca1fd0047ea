/*
 * Checked base exception of the TFA validation exception classes; it carries only a message.
 */
package oracle.rat.tfa.exceptions;

public class TFAValidationException extends Exception {
  private static final long serialVersionUID = 1L;

  public TFAValidationException(String message) {
    super(message);
  }
}
