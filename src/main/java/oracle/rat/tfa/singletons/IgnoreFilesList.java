/*
 * Loads the ignore patterns once and answers whether a path matches any of them, ignoring case.
 */
package oracle.rat.tfa.singletons;

import java.util.List;

/**
 * Regular expressions, each an ignorefile element of resources/inventoryfilters.xml, for the
 * paths the inventory leaves out.
 */
public class IgnoreFilesList
{
  private static IgnoreFilesList instance = null;
  private List<String> patterns;

  public static synchronized IgnoreFilesList getInstance()
  {
    if (instance == null)
    {
      instance = new IgnoreFilesList();
    }
    return instance;
  }

  private IgnoreFilesList()
  {
    patterns = ResourceXml.texts("inventoryfilters.xml", "ignorefile");
  }

  public List<String> getPatterns()
  {
    return patterns;
  }

  public boolean ignoreThisFile(String absPath)
  {
    for (String p : patterns)
    {
      // matches needs the whole path to match, so a pattern must cover leading directories, e.g.
      // .*\.trc rather than \.trc; each call compiles the pattern anew.
      if (absPath.matches("(?i)" + p))
      {
        return true;
      }
    }
    return false;
  }
}
