/*
 * Berkeley DB entity for each cluster host, with its login name, password and TFA home; store
 * writes this object through DataAccessor, and the static readers walk every stored host.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;

/**
 * One record per cluster node known to TFA, keyed by host name.
 */
@Entity(version=1)
public class TFAHost
{
	@PrimaryKey
	private String hostname;

	private String username;
	private String pass;
	private String tfaHomeDir;

	public TFAHost()
	{
	}

	public TFAHost(String hostname, String username, String password, String tfaHomeDir)
	{
		this.hostname = hostname;
		this.username = username;
		this.pass = password;
		this.tfaHomeDir = tfaHomeDir;
	}

	public String getHostname()
	{
		return hostname;
	}

	public String getUsername()
	{
		return username;
	}

	public String getPassword()
	{
		return pass;
	}

	public String getTfaHomeDir()
	{
		return tfaHomeDir;
	}

	/**
	 * Synchronized on this instance, so concurrent store calls on the same object run one at a
	 * time.
	 */
	public synchronized void store()
	{
		DataAccessor.put(new TFAHostDA().pIdx, this);
	}

	public static List<String> getHostsInTFA()
	{
		List<String> hosts = new ArrayList<String>();
		CursorConfig cc = new CursorConfig();
		// Read-uncommitted lets the scan see records that other transactions have not yet
		// committed, without waiting on their locks.
		cc.setReadUncommitted(true);
		EntityCursor<TFAHost> cursor = new TFAHostDA().pIdx.entities(null, cc);
		try
		{
			for (TFAHost host : cursor)
			{
				hosts.add(host.getHostname());
			}
		}
		finally
		{
			// The cursor is closed in finally, so an exception during the scan still releases it.
			cursor.close();
		}
		return hosts;
	}

	public static void printAll(PrintWriter out)
	{
		for (String host : getHostsInTFA())
		{
			out.println("Host Name : " + host);
		}
	}
}
