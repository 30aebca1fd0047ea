/*
 * Loads a configuration XML file from Properties.resourcesDir and returns, in document order, the
 * elements with a given tag or their trimmed text. A missing file or any parse failure gives an
 * empty list, with the failure only logged, so callers always get a list and never null. Both
 * texts overloads build on this lookup, one on the elements of a file and one below a given
 * element.
 */
package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Reads the elements of one tag from a configuration file of the install's resources directory.
 * A file the install does not have gives no elements.
 */
final class ResourceXml
{
  static List<Element> elements(String fileName, String tag)
  {
    List<Element> list = new ArrayList<Element>();
    File xmlFile = new File(Properties.resourcesDir, fileName);
    if (!xmlFile.exists())
    {
      TFACLogger.logger.debug("No configuration file " + xmlFile);
      return list;
    }
    try
    {
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      // Any DOCTYPE makes the parse throw, so a file that declares one falls to the catch and
      // yields an empty list.
      dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document doc = dbFactory.newDocumentBuilder().parse(xmlFile);
      NodeList nList = doc.getElementsByTagName(tag);
      for (int i = 0; i < nList.getLength(); i++)
      {
        list.add((Element) nList.item(i));
      }
    }
    catch (Exception e)
    {
      TFACLogger.logger.error("Error while reading " + xmlFile + " : " + e.getMessage());
    }
    return list;
  }

  static List<String> texts(Element parent, String tag)
  {
    List<String> list = new ArrayList<String>();
    // getElementsByTagName searches all descendants and not only direct children, so nested
    // elements with the same tag are included too.
    NodeList nList = parent.getElementsByTagName(tag);
    for (int i = 0; i < nList.getLength(); i++)
    {
      list.add(nList.item(i).getTextContent().trim());
    }
    return list;
  }

  static List<String> texts(String fileName, String tag)
  {
    List<String> list = new ArrayList<String>();
    for (Element e : elements(fileName, tag))
    {
      list.add(e.getTextContent().trim());
    }
    return list;
  }
}
