package oracle.rat.tfa.singletons;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.type.AutoSRDCType;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The SRDCs fired automatically, by event name, read from resources/autosrdcmappings.xml:
 * <autosrdc event="..." name="..." file="..."> with a <parameter> element per argument the SRDC
 * takes.
 */
public class AutoSRDCMappings
{
  private static AutoSRDCMappings instance = null;
  private HashMap<String, AutoSRDCType> autoSrdcs = new HashMap<String, AutoSRDCType>();

  public static synchronized AutoSRDCMappings getInstance()
  {
    if (instance == null)
    {
      instance = new AutoSRDCMappings();
    }
    return instance;
  }

  private AutoSRDCMappings()
  {
    String file = Properties.resourcesDir + File.separator + "autosrdcmappings.xml";
    try
    {
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc = dBuilder.parse(new File(file));
      NodeList nList = doc.getElementsByTagName("autosrdc");
      for (int i = 0; i < nList.getLength(); i++)
      {
        Element e = (Element) nList.item(i);
        AutoSRDCType type = new AutoSRDCType(e.getAttribute("name"), e.getAttribute("file"));
        NodeList pList = e.getElementsByTagName("parameter");
        for (int j = 0; j < pList.getLength(); j++)
        {
          type.getParameters().add(pList.item(j).getTextContent().trim());
        }
        autoSrdcs.put(e.getAttribute("event"), type);
      }
      TFACLogger.collectionlogger.debug("Auto SRDCs : " + autoSrdcs.keySet());
    }
    catch (Exception e)
    {
      TFACLogger.collectionlogger.error("Exception while reading " + file + " : " + e.getMessage());
    }
  }

  /**
   * Raw, as its callers read it with two value types: TrimZipHandler as AutoSRDCType, Global only
   * through its keys.
   */
  @SuppressWarnings("rawtypes")
  public HashMap getAutoSrdcs()
  {
    return autoSrdcs;
  }
}
