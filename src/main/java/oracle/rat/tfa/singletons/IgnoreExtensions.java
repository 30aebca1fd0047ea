/*
 * Loads the ignored endings once and answers whether a file name ends in one of them, ignoring
 * case.
 */
package oracle.rat.tfa.singletons;

import java.util.List;

/**
 * File name endings, each an ignoreextension element of resources/inventoryfilters.xml, that
 * the inventory leaves out.
 */
public class IgnoreExtensions
{
  private static IgnoreExtensions instance = null;
  private List<String> extensions;

  public static synchronized IgnoreExtensions getInstance()
  {
    if (instance == null)
    {
      instance = new IgnoreExtensions();
    }
    return instance;
  }

  private IgnoreExtensions()
  {
    extensions = ResourceXml.texts("inventoryfilters.xml", "ignoreextension");
  }

  public List<String> getExtensions()
  {
    return extensions;
  }

  public boolean ignoreThisFile(String fileName)
  {
    for (String ext : extensions)
    {
      // Plain suffix test with no dot added, so an entry log matches both app.log and catalog.
      if (fileName.toLowerCase().endsWith(ext.toLowerCase()))
      {
        return true;
      }
    }
    return false;
  }
}
