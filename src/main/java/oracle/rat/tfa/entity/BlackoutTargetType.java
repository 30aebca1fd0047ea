/*
 * Groups the blackout targets of one target type, held inside a node's blackout record.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Persistent;

import java.util.Map;

/**
 * The blacked-out targets of one target type (HOST, DATABASE, ...).
 */
@Persistent
public class BlackoutTargetType
{
	private String targetType;
	/**
	 * Keyed by target name; the map passed in is kept by reference, not copied.
	 */
	private Map<String, BlackoutTarget> targets;

	private BlackoutTargetType()
	{
	}

	public BlackoutTargetType(String targetType, Map<String, BlackoutTarget> targets)
	{
		this.targetType = targetType;
		this.targets = targets;
	}

	public String getTargetType()
	{
		return targetType;
	}

	public Map<String, BlackoutTarget> getTargets()
	{
		return targets;
	}

	public void setTargets(Map<String, BlackoutTarget> targets)
	{
		this.targets = targets;
	}
}
