package oracle.rat.tfa.entity;

import java.util.Map;

/**
 * A component named in a request, with its subcomponent values (e.g. database, instance).
 */
public class ComponentEntity
{
	private String component;
	private Map<String, String> subComponents;

	public ComponentEntity(String component, Map<String, String> subComponents)
	{
		this.component = component;
		this.subComponents = subComponents;
	}

	public String getComponent()
	{
		return component;
	}

	public Map<String, String> getSubComponents()
	{
		return subComponents;
	}

	@Override
	public String toString()
	{
		return component + subComponents;
	}
}
