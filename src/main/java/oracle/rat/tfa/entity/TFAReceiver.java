package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.HashMap;

/**
 * A receiver known by its IP address, with its named attributes (e.g. "receivername").
 */
@Entity(version=3)
public class TFAReceiver
{
	@PrimaryKey
	private String receiverIP;

	private HashMap<String, String> attrs = new HashMap<String, String>();

	public TFAReceiver()
	{
	}

	public String getAttr(String name)
	{
		return attrs.get(name);
	}
}
