/*
 * Provides two helpers: one masks host names with the loaded mask strings when masking is on, and
 * one turns a components XML text into ComponentEntity objects. Neither throws; they return the
 * input unchanged or a possibly partial list, with parse errors logged.
 */
package oracle.rat.tfa.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.ComponentEntity;
import oracle.rat.tfa.singletons.MaskStrings;
import oracle.rat.tfa.type.MaskString;

public class StringUtil {
  /**
   * The host name with the masks applied when masking is on, else the name itself.
   */
  public static String getReplacementFor(String host) {
    if (!Global.maskingOn || host == null) {
      return host;
    }
    String replaced = host;
    Vector<MaskString> masks = MaskStrings.getInstance().getMaskStrings();
    if (masks != null) {
      for (MaskString mask : masks) {
        // replaceAll treats the original as a regular expression and the replacement as text with
        // $ group references. The masks apply in order, each to the previous result.
        replaced = replaced.replaceAll(mask.getOriginal(), mask.getReplacement());
      }
    }
    return replaced;
  }

  /**
   * Parses "&lt;components&gt;&lt;component&gt;&lt;name&gt;X&lt;/name&gt;&lt;sub-components&gt;
   * &lt;subcomponent name="database"&gt;db&lt;/subcomponent&gt;…" into one entity per component.
   */
  public static List<ComponentEntity> parseXmlString(String xml) {
    List<ComponentEntity> components = new ArrayList<ComponentEntity>();
    try {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Any DOCTYPE makes parsing fail, so such text yields an empty list.
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
      NodeList nodes = doc.getElementsByTagName("component");
      for (int i = 0; i < nodes.getLength(); i++) {
        Element component = (Element) nodes.item(i);
        // getElementsByTagName searches all descendants, so the first name found anywhere under
        // the component is used, and components without one are skipped.
        NodeList names = component.getElementsByTagName("name");
        if (names.getLength() == 0) {
          continue;
        }
        Map<String, String> subComponents = new HashMap<String, String>();
        NodeList subs = component.getElementsByTagName("subcomponent");
        for (int j = 0; j < subs.getLength(); j++) {
          Element sub = (Element) subs.item(j);
          // When a name attribute repeats, the last text wins.
          subComponents.put(sub.getAttribute("name"), sub.getTextContent().trim());
        }
        components.add(new ComponentEntity(names.item(0).getTextContent().trim(), subComponents));
      }
    } catch (Exception e) {
      TFACLogger.logger.error("StringUtil : failed to parse components " + xml, e);
    }
    return components;
  }
}
