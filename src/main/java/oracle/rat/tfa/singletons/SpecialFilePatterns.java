package oracle.rat.tfa.singletons;

import java.util.Vector;

/**
 * Regular expressions, each a specialfile element of resources/inventoryfilters.xml, for the
 * files whose time range the inventory takes from the name.
 */
public class SpecialFilePatterns
{
  private static SpecialFilePatterns instance = null;
  private Vector<String> namePatterns;

  public static synchronized SpecialFilePatterns getInstance()
  {
    if (instance == null)
    {
      instance = new SpecialFilePatterns();
    }
    return instance;
  }

  private SpecialFilePatterns()
  {
    namePatterns = new Vector<String>(ResourceXml.texts("inventoryfilters.xml", "specialfile"));
  }

  public Vector<String> getNamePatterns()
  {
    return namePatterns;
  }
}
