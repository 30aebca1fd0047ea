package oracle.chmdatautils.common;

/**
 * A directory that cannot be read or written as required.
 */
public class InvalidPermissionException extends ChmdataException
{
  public InvalidPermissionException(String message)
  {
    super(message);
  }
}
