package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.List;

/**
 * A kind of diagnostic file, recognised by a regular expression on the file name, with the
 * component it belongs to, how the inventory treats it and the date patterns its lines carry.
 */
public class FileType
{
  private String name;
  private String pattern;
  private String component;
  private String category;
  private String inventoryAction;
  private boolean realTimeTail = false;
  private boolean useDfOnly = false;
  private int keepHeaderLines = 0;
  private List<String> datePatterns = new ArrayList<String>();

  public FileType()
  {
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public void setPattern(String pattern)
  {
    this.pattern = pattern;
  }

  /**
   * True when the whole file name matches the pattern, ignoring case.
   */
  public boolean matches(String fileName)
  {
    return pattern != null && fileName.matches("(?i)" + pattern);
  }

  public void setComponent(String component)
  {
    this.component = component;
  }

  public String getComponent()
  {
    return component;
  }

  public String getCategory()
  {
    return category;
  }

  public void setInventoryAction(String inventoryAction)
  {
    this.inventoryAction = inventoryAction;
  }

  public String getInventoryAction()
  {
    return inventoryAction;
  }

  public void setRealTimeTail(boolean realTimeTail)
  {
    this.realTimeTail = realTimeTail;
  }

  public boolean isRealTimeTail()
  {
    return realTimeTail;
  }

  public boolean isUseDfOnly()
  {
    return useDfOnly;
  }

  public int getKeepHeaderLines()
  {
    return keepHeaderLines;
  }

  public List<String> getDatePatterns()
  {
    return datePatterns;
  }
}
