/*
 * Persists one node's blackouts, keyed by node name, as nested maps that go from target type to
 * target to event.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.Map;

/**
 * All blackouts of one node: target type, then target, then event.
 */
@Entity(version=1)
public class BlackoutEntity
{
	@PrimaryKey
	private String node;

	/**
	 * Keyed by target type name; the constructor and setter keep the caller's map itself, so later
	 * changes to that map show here.
	 */
	private Map<String, BlackoutTargetType> targetTypes;

	public BlackoutEntity()
	{
	}

	public BlackoutEntity(String node, Map<String, BlackoutTargetType> targetTypes)
	{
		this.node = node;
		this.targetTypes = targetTypes;
	}

	public String getNode()
	{
		return node;
	}

	public Map<String, BlackoutTargetType> getTargetTypes()
	{
		return targetTypes;
	}

	public void setTargetTypes(Map<String, BlackoutTargetType> targetTypes)
	{
		this.targetTypes = targetTypes;
	}
}
