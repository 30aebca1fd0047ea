package oracle.rat.tfa.xml;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.Schema;
import oracle.rat.tfa.util.TFACLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads indexSchema.xml: one dataType element per data type of the index.
 */
public class IndexSchemaXMLReader {

    /**
     * Puts a Schema per dataType element into schemas, keyed by its name. A data type without a
     * purgePolicy keeps a null policy. A file that cannot be read is only logged.
     */
    public static void processXML(String path, HashMap<String, Schema> schemas) {
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbFactory.newDocumentBuilder().parse(new File(path));
            NodeList nList = doc.getElementsByTagName("dataType");
            for (int i = 0; i < nList.getLength(); i++) {
                Element eElement = (Element) nList.item(i);
                String purgePolicy = eElement.hasAttribute("purgePolicy") ? eElement.getAttribute("purgePolicy") : null;
                schemas.put(eElement.getAttribute("name"),
                    new Schema(purgePolicy, Boolean.parseBoolean(eElement.getAttribute("captureChanges"))));
            }
        } catch (Exception e) {
            TFACLogger.indexlogger.error("Failed to read index schema " + path + " : " + e.getMessage());
        }
    }
}
