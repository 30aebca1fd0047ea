package oracle.rat.tfa.type;

import java.util.List;

/**
 * A component that diagcollection accepts as "-name": whether it collects or runs an action,
 * the other components it also collects, and the node types it applies to ("all" or a type).
 */
public class Component
{
  private String componentName;
  private boolean collection;
  private boolean action;
  private List<String> alsocollects;
  private String config;

  public Component(String componentName, boolean collection, boolean action, List<String> alsocollects, String config)
  {
    this.componentName = componentName;
    this.collection = collection;
    this.action = action;
    this.alsocollects = alsocollects;
    this.config = config;
  }

  public String getComponentName()
  {
    return componentName;
  }

  public boolean isCollection()
  {
    return collection;
  }

  public boolean isAction()
  {
    return action;
  }

  public List<String> getAlsocollects()
  {
    return alsocollects;
  }

  public String getConfig()
  {
    return config;
  }
}
