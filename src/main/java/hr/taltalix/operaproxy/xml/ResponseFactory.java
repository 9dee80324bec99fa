/*
 * Builds a Response from an XML reply given as a stream or as a string, using a DOM parser that is
 * not namespace aware and disallows DOCTYPE declarations. The type is chosen by the first element
 * found among PostList, PostAnswer and LinkAlive, checked in that order. The parsed document is
 * then attached to the new response. Parse, I/O and configuration errors become XmlRecord
 * exceptions with code I99, and an unrecognised reply throws XmlRecordUnknowException.
 */
package hr.taltalix.operaproxy.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ResponseFactory {
	/**
	 * The stream is parsed as it is, so any XML declaration it contains decides the encoding.
	 */
	public static Response createResponse(InputStream is)
			throws XmlRecordException, Exception {

		Response response = null;
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(is);
		} catch (SAXException e) {
			throw new XmlRecordParseException("I99", e.getMessage(), e
					.getCause());
		} catch (IOException e) {
			throw new XmlRecordIOException("I99", e.getMessage(), e.getCause());
		} catch (ParserConfigurationException e) {
			throw new XmlRecordParseException("I99", e.getMessage(), e
					.getCause());
		}

		// PostList is checked first, so a reply containing both PostList and PostAnswer becomes a
		// PostListResponse.
		if (doc.getElementsByTagName("PostList").item(0) != null) {
			// Ovo je odgovor za Request
			response = new PostListResponse();
		} else if (doc.getElementsByTagName("PostAnswer").item(0) != null) {
			// Ovo je odgovor za Inquiry
			response = new PostAnswerResponse();
		} else if (doc.getElementsByTagName("LinkAlive").item(0) != null) {
			// Ovo je "zivost linka"
			response = new LinkAliveResponse();
		} else {
			// Ne znam sto je ovo...
			throw new XmlRecordUnknowException("I99",
					"Primljen je nepoznati odgovor");
		}

		response.setDocument(doc);
		return response;
	}

	public static Response createResponse(String string)
			throws XmlRecordException, Exception {
		// The string must come without a prolog. A UTF-8 declaration is always prepended, so a
		// string that already starts with "<?xml" yields a second declaration, and parsing fails
		// with XmlRecordParseException.
		String fullString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ string;
		Response response = null;
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);
		InputStream is;
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			is = new ByteArrayInputStream(fullString.getBytes("UTF-8"));
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(is);
		} catch (SAXException e) {
			throw new XmlRecordParseException("I99", e.getMessage(), e
					.getCause());
		} catch (IOException e) {
			throw new XmlRecordIOException("I99", e.getMessage(), e.getCause());
		} catch (ParserConfigurationException e) {
			throw new XmlRecordParseException("I99", e.getMessage(), e
					.getCause());
		}

		// Same selection as the stream variant, so both entry points map a reply to the same
		// Response type.
		if (doc.getElementsByTagName("PostList").item(0) != null) {
			// Ovo je odgovor za Request
			response = new PostListResponse();
		} else if (doc.getElementsByTagName("PostAnswer").item(0) != null) {
			// Ovo je odgovor za Inquiry
			response = new PostAnswerResponse();
		} else if (doc.getElementsByTagName("LinkAlive").item(0) != null) {
			// Ovo je "zivost linka"
			response = new LinkAliveResponse();
		} else {
			// Ne znam sto je ovo...
			throw new XmlRecordUnknowException("I99",
					"Primljen je nepoznati odgovor");
		}
		response.setDocument(doc);
		return response;
	}
}
