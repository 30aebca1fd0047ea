package oracle.chmdatautils.common;

/**
 * Checked failure of a CHM data operation.
 */
public class ChmdataException extends Exception
{
  public ChmdataException(String message)
  {
    super(message);
  }

  public ChmdataException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public ChmdataException(Throwable cause)
  {
    super(cause);
  }
}
