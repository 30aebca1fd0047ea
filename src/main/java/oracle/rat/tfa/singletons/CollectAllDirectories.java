/*
 * Loads, on the first getInstance call, one CollectAllDirectoryByFile per directory element of the
 * resource file in file order, and hands the list out as it is.
 */
package oracle.rat.tfa.singletons;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

import oracle.rat.tfa.type.CollectAllDirectoryByFile;

/**
 * Directories collected whole, from the directory elements (component, base, dir and exception
 * children) of resources/collectalldirectories.xml.
 */
public class CollectAllDirectories
{
  private static CollectAllDirectories instance = null;
  private List<CollectAllDirectoryByFile> directories = new ArrayList<CollectAllDirectoryByFile>();

  public static synchronized CollectAllDirectories getInstance()
  {
    if (instance == null)
    {
      instance = new CollectAllDirectories();
    }
    return instance;
  }

  private CollectAllDirectories()
  {
    for (Element e : ResourceXml.elements("collectalldirectories.xml", "directory"))
    {
      CollectAllDirectoryByFile dir = new CollectAllDirectoryByFile();
      // A missing attribute reads as the empty string, since DOM getAttribute returns that rather
      // than null.
      dir.setComponent(e.getAttribute("component"));
      dir.setBase(e.getAttribute("base"));
      dir.setDirectory(e.getAttribute("dir"));
      dir.setExceptions(new Vector<String>(ResourceXml.texts(e, "exception")));
      directories.add(dir);
    }
  }

  /**
   * Returns every loaded directory, not a filtered subset, and the same list object each time, so
   * a caller's changes are seen by all.
   */
  public List<CollectAllDirectoryByFile> getExclusionDirectories()
  {
    return directories;
  }
}
