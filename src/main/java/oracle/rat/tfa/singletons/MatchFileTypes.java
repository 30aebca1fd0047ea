package oracle.rat.tfa.singletons;

import java.util.Vector;

import org.w3c.dom.Element;

import oracle.rat.tfa.type.FileType;

/**
 * The file types of resources/filetypes.xml, in the order they are tried: a filetype element
 * with name, pattern (a regular expression on the file name), component, inventoryaction and
 * realtimetail.
 */
public class MatchFileTypes
{
  private static MatchFileTypes instance = null;
  private Vector<FileType> fileTypes = new Vector<FileType>();

  public static synchronized MatchFileTypes getInstance()
  {
    if (instance == null)
    {
      instance = new MatchFileTypes();
    }
    return instance;
  }

  private MatchFileTypes()
  {
    for (Element e : ResourceXml.elements("filetypes.xml", "filetype"))
    {
      FileType ft = new FileType();
      ft.setName(e.getAttribute("name"));
      ft.setPattern(e.getAttribute("pattern"));
      ft.setComponent(e.getAttribute("component"));
      ft.setInventoryAction(e.getAttribute("inventoryaction"));
      ft.setRealTimeTail(Boolean.parseBoolean(e.getAttribute("realtimetail")));
      fileTypes.add(ft);
    }
  }

  public Vector<FileType> getFileTypes()
  {
    return fileTypes;
  }
}
