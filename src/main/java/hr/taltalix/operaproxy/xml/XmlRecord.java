/*
 * Holds the DOM document shared by requests and responses and serialises it through an identity
 * transform, either bare or with an XML declaration in front.
 */
package hr.taltalix.operaproxy.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Osnova zahtjeva i odgovora: drzi XML dokument
 */
public abstract class XmlRecord {
	/**
	 * Null until setDocument is called.
	 */
	private Document document = null;

	public void setDocument(Document document) {
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * Dokument kao XML tekst bez prologa
	 */
	public String getString() {
		StringWriter writer = new StringWriter();
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(writer));
		} catch (Exception e) {
			// Any transform failure is swallowed and reported as an empty string.
			return "";
		}
		return writer.toString();
	}

	/**
	 * Dokument kao XML tekst s prologom
	 */
	public String getFullString() {
		// The prefix is fixed text, so it always names UTF-8, whatever encoding the string is
		// later written in.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + getString();
	}
}
