package oracle.rat.tfa.singletons;

import java.util.HashMap;

import org.w3c.dom.Element;

import oracle.rat.tfa.type.AutoSRDCType;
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
    for (Element e : ResourceXml.elements("autosrdcmappings.xml", "autosrdc"))
    {
      AutoSRDCType type = new AutoSRDCType(e.getAttribute("name"), e.getAttribute("file"));
      type.getParameters().addAll(ResourceXml.texts(e, "parameter"));
      autoSrdcs.put(e.getAttribute("event"), type);
    }
    TFACLogger.collectionlogger.debug("Auto SRDCs : " + autoSrdcs.keySet());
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
