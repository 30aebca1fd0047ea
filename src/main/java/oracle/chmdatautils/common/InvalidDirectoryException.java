package oracle.chmdatautils.common;

/**
 * A directory that is null, missing or lacks its CHM marker file.
 */
public class InvalidDirectoryException extends ChmdataException
{
  public InvalidDirectoryException(String message)
  {
    super(message);
  }
}
