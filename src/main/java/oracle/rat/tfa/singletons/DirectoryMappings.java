package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

import com.sleepycat.persist.EntityCursor;

import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.type.Component;
import oracle.rat.tfa.type.DirectoryMappingType;

/**
 * The registered directories, read from the store at each call so that they follow adddirectory
 * and removedirectory, and the components of resources/components.xml: a component element with
 * name, collection, action and config (the node types it applies to, or "all") and an
 * alsocollect child per component it brings along.
 */
public class DirectoryMappings
{
  private static DirectoryMappings instance = null;
  private List<Component> validComponents = new ArrayList<Component>();

  public static synchronized DirectoryMappings getInstance()
  {
    if (instance == null)
    {
      instance = new DirectoryMappings();
    }
    return instance;
  }

  private DirectoryMappings()
  {
    for (Element e : ResourceXml.elements("components.xml", "component"))
    {
      validComponents.add(new Component(e.getAttribute("name"), Boolean.parseBoolean(e.getAttribute("collection")),
          Boolean.parseBoolean(e.getAttribute("action")), ResourceXml.texts(e, "alsocollect"), e.getAttribute("config")));
    }
  }

  public Vector<DirectoryMappingType> getDirectories()
  {
    Vector<DirectoryMappingType> directories = new Vector<DirectoryMappingType>();
    EntityCursor<TFADirectory> cursor = new TFADirectoryDA().pIdx.entities();
    try
    {
      for (TFADirectory dir : cursor)
      {
        directories.add(dir.getDatabaseMapping());
      }
    }
    finally
    {
      cursor.close();
    }
    return directories;
  }

  /**
   * The mapping of the deepest registered directory holding the path, or null.
   */
  public DirectoryMappingType lookForDirectory(String absPath)
  {
    DirectoryMappingType found = null;
    for (DirectoryMappingType dir : getDirectories())
    {
      if ((absPath.equals(dir.directoryPath) || absPath.startsWith(dir.directoryPath + File.separator))
          && (found == null || dir.directoryPath.length() > found.directoryPath.length()))
      {
        found = dir;
      }
    }
    return found;
  }

  public List<Component> getValidComponents()
  {
    return validComponents;
  }
}
