package oracle.rat.tfa.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Reads the file elements of an inventory XML, as FileEntity.dumpXML writes them.
 */
public class InventoryXMLReader
{
  private static InventoryXMLReader instance = null;

  public static synchronized InventoryXMLReader getInstance()
  {
    if (instance == null)
    {
      instance = new InventoryXMLReader();
    }
    return instance;
  }

  /**
   * The paths listed in the install's inventory XML.
   */
  public List getFileNames()
  {
    List<String> fileNames = new ArrayList<String>();
    try
    {
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document doc = dbFactory.newDocumentBuilder().parse(new File(Properties.inventoryXMLFile));
      NodeList files = doc.getElementsByTagName("filename");
      for (int i = 0; i < files.getLength(); i++)
      {
        fileNames.add(files.item(i).getTextContent().trim());
      }
    }
    catch (Exception e)
    {
      TFACLogger.logger.error("Error while reading " + Properties.inventoryXMLFile + " : " + e.getMessage());
    }
    return fileNames;
  }
}
