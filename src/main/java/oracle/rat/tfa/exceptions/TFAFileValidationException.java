/*
 * Checked TFAValidationException subtype that carries only a message; it can be caught alone or
 * through its parent.
 */
package oracle.rat.tfa.exceptions;

public class TFAFileValidationException extends TFAValidationException {
  private static final long serialVersionUID = 1L;

  public TFAFileValidationException(String message) {
    super(message);
  }
}
