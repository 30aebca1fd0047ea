package oracle.chmdatautils.common;

/**
 * A timestamp not in the YYYY-MM-DD HH.mm.ss format.
 */
public class InvalidTimeStampException extends ChmdataException
{
  public InvalidTimeStampException(String message)
  {
    super(message);
  }
}
