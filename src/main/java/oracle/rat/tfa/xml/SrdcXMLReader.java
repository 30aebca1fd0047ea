package oracle.rat.tfa.xml;

import java.io.File;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.autosrdcs.SrdcCollection;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Reads an SRDC file: a <collection id="..."> element whose child sections hold the entries.
 */
public class SrdcXMLReader
{
  private static SrdcXMLReader instance = null;

  public static synchronized SrdcXMLReader getInstance()
  {
    if (instance == null)
    {
      instance = new SrdcXMLReader();
    }
    return instance;
  }

  private SrdcXMLReader()
  {
  }

  /**
   * Null when the file cannot be read or is not an SRDC collection.
   */
  public SrdcCollection processXML(String path)
  {
    try
    {
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc = dBuilder.parse(new File(path));
      Element root = doc.getDocumentElement();
      if (!root.getNodeName().equals("collection"))
      {
        TFACLogger.collectionlogger.error("No SRDC collection in " + path);
        return null;
      }
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      SrdcCollection collection = new SrdcCollection(root.getAttribute("id"));
      NodeList sections = root.getChildNodes();
      for (int i = 0; i < sections.getLength(); i++)
      {
        Node section = sections.item(i);
        if (section.getNodeType() != Node.ELEMENT_NODE)
          continue;
        NodeList entries = section.getChildNodes();
        for (int j = 0; j < entries.getLength(); j++)
        {
          if (entries.item(j).getNodeType() != Node.ELEMENT_NODE)
            continue;
          StringWriter entry = new StringWriter();
          transformer.transform(new DOMSource(entries.item(j)), new StreamResult(entry));
          collection.add(section.getNodeName(), entry.toString().trim());
        }
      }
      return collection;
    }
    catch (Exception e)
    {
      TFACLogger.collectionlogger.error("Exception while reading SRDC file " + path + " : " + e.getMessage());
      return null;
    }
  }
}
