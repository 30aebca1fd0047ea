package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.List;

/**
 * The SRDC collection run for an event: its name, its XML definition under the resources
 * directory and the parameters it needs.
 */
public class AutoSRDCType
{
  private String name;
  private String fileName;
  private List<String> parameters = new ArrayList<String>();

  public AutoSRDCType(String name, String fileName)
  {
    this.name = name;
    this.fileName = fileName;
  }

  public String getName()
  {
    return name;
  }

  public String getFileName()
  {
    return fileName;
  }

  public List<String> getParameters()
  {
    return parameters;
  }
}
