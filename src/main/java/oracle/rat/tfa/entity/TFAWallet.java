/*
 * Berkeley DB entity keyed by host name that holds that host's wallet password, set after
 * construction through setWalletPass.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

/**
 * The wallet password of one host.
 */
@Entity(version=1)
public class TFAWallet
{
	@PrimaryKey
	private String hostname;

	private String walletPass;

	public TFAWallet()
	{
	}

	public TFAWallet(String hostname)
	{
		this.hostname = hostname;
	}

	public void setWalletPass(String walletPass)
	{
		this.walletPass = walletPass;
	}
}
