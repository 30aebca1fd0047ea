/*
 * Berkeley DB entity holding one cookie string per host name; the no-argument constructor lets the
 * persistence layer rebuild stored records.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * The TFA cookie of one host.
 */
@Entity(version=1)
public class TFACookie
{
	@PrimaryKey
	private String hostname;

	private String cookie;

	public TFACookie()
	{
	}

	public TFACookie(String hostname)
	{
		this.hostname = hostname;
	}

	public void setCookie(String cookie)
	{
		this.cookie = cookie;
	}
}
