package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Persistent;

import java.util.Map;

/**
 * The blacked-out events of one target ("ALL" stands for every target of its type).
 */
@Persistent
public class BlackoutTarget
{
	private String target;
	private Map<String, BlackoutEvent> events;

	private BlackoutTarget()
	{
	}

	public BlackoutTarget(String target, Map<String, BlackoutEvent> events)
	{
		this.target = target;
		this.events = events;
	}

	public String getTarget()
	{
		return target;
	}

	public Map<String, BlackoutEvent> getEvents()
	{
		return events;
	}

	public void setEvents(Map<String, BlackoutEvent> events)
	{
		this.events = events;
	}
}
