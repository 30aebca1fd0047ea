package oracle.tfa.managedprocs;

/**
 * Failure to start, run or stop a managed process.
 */
public class TfaManagedProcessException extends Exception
{
    public TfaManagedProcessException(String message)
    {
        super(message);
    }

    public TfaManagedProcessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
