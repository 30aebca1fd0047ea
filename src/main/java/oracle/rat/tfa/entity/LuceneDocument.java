package oracle.rat.tfa.entity;

import org.apache.lucene.document.Document;

/**
 * A document waiting in an indexer queue, with the JSON record written to the redo log.
 */
public class LuceneDocument
{
	private Document document;
	private String jsonRecord;

	public LuceneDocument(Document document, String jsonRecord)
	{
		this.document = document;
		this.jsonRecord = jsonRecord;
	}

	public Document getDocument()
	{
		return document;
	}

	public void setDocument(Document document)
	{
		this.document = document;
	}

	public String getJSONRecord()
	{
		return jsonRecord;
	}
}
