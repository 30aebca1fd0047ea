/*
 * A checked exception that carries an optional message and adds no state or behavior.
 */
package oracle.rat.tfa.util;

public class BogusException extends Exception {
  private static final long serialVersionUID = 1L;

  public BogusException() {
    super();
  }

  public BogusException(String message) {
    super(message);
  }
}
