package oracle.rat.tfa.entity;

/**
 * A monitoring profile and its timeout.
 */
public class Profile
{
	private long timeout;

	public Profile(long timeout)
	{
		this.timeout = timeout;
	}

	public long getTimeout()
	{
		return timeout;
	}
}
