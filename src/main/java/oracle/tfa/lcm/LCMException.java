package oracle.tfa.lcm;

/**
 * A failure in the log lifecycle settings or in the archive store.
 */
public class LCMException extends Exception
{
    public LCMException(String message)
    {
        super(message);
    }

    public LCMException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
