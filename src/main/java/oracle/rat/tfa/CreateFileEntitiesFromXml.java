/*
 * Parses the inventory XML into a vector with one FileEntity per file element. Each entity's path,
 * component and first and last timestamps come from the element's child elements.
 */
package oracle.rat.tfa;

import java.io.File;
import java.util.Date;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The files of another node's inventory XML (file elements as FileEntity.dumpXML writes them),
 * as entities that are printed, not stored.
 */
public class CreateFileEntitiesFromXml {

	private String inventoryXmlPath;

	public CreateFileEntitiesFromXml(String inventoryXmlPath) {
		this.inventoryXmlPath = inventoryXmlPath;
	}

	public Vector<FileEntity> getFileEntities() {
		Vector<FileEntity> entities = new Vector<FileEntity>();
		// Any failure is logged and ends the read; the vector built so far is returned, possibly
		// empty.
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Refusing any DOCTYPE stops external entities and entity expansion in the parsed
			// file.
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbFactory.newDocumentBuilder().parse(new File(inventoryXmlPath));
			// Matches file elements at any depth in the document.
			NodeList files = doc.getElementsByTagName("file");
			for (int i = 0; i < files.getLength(); i++) {
				Element file = (Element) files.item(i);
				FileEntity entity = new FileEntity(new File(text(file, "filename")));
				entity.setComponent(text(file, "component"));
				entity.setFirstTimestamp(date(text(file, "firsttime")));
				entity.setLastTimestamp(date(text(file, "lasttime")));
				entities.add(entity);
			}
		} catch (Exception e) {
			TFACLogger.logger.error("Error while reading inventory XML " + inventoryXmlPath + " : " + e.getMessage());
		}
		return entities;
	}

	/**
	 * Returns the trimmed text of the first descendant with this tag, or "" when there is none.
	 */
	private static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	/**
	 * Timestamps are epoch milliseconds, so "1000" is one second after the epoch and empty text
	 * gives null. Non-numeric text throws, and getFileEntities catches it.
	 */
	private static Date date(String millis) {
		return millis.isEmpty() ? null : new Date(Long.parseLong(millis));
	}
}
