/*
 * Checked TFAValidationException subtype that carries only a message; it can be caught alone or
 * through its parent.
 */
package oracle.rat.tfa.exceptions;

public class TFAExeValidationException extends TFAValidationException {
  private static final long serialVersionUID = 1L;

  public TFAExeValidationException(String message) {
    super(message);
  }
}
