/*
 * Turns an incoming XML message into a Request. It strips any prolog, parses the text with DOCTYPE
 * declarations disallowed and picks a subclass by the first known element found. It then updates
 * the shared Statistics counters and attaches the parsed document to the new request. Parser, I/O
 * and configuration failures are rethrown as XmlRecord exceptions with code I99.
 */
package hr.taltalix.operaproxy.xml;

import hr.taltalix.operaproxy.AppContext;
import hr.taltalix.operaproxy.Statistics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class RequestFactory {

	/**
	 * Ako primljena XML poruka ima prolog, micemo ga prije parsiranja
	 */	
	private static String RemoveProlog(String inputString) {
		// The text is cut only when "?>" appears after position 0. For example, "<?xml
		// version=\"1.0\"?><LinkStart/>" becomes "<LinkStart/>", and anything before the "?>" is
		// dropped.
		int msgOff = inputString.indexOf("?>");
		if(msgOff > 0) {
			return inputString.substring(msgOff + 2);
		}
		return inputString;
	}
	
	public static Request createRequest(String inputString)
			throws XmlRecordParseException, XmlRecordIOException,
			XmlRecordUnknowException {
		
		String message=RemoveProlog(inputString);
		Request request = null;
		Document doc = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);

		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Once the prolog is removed, no encoding is declared, so the text is encoded as
			// UTF-8, the parser's default for an undeclared document.
			InputStream is = new ByteArrayInputStream(message.getBytes("UTF-8"));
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

		Statistics stats = AppContext.getContext().getStatistics();
		// The order decides the type when several tags are present: PostInquiry wins over
		// PostRequest, which wins over LinkStart and LinkDescription. Only the two Post types and
		// unknown messages are counted; link messages leave the statistics unchanged.
		if (doc.getElementsByTagName("PostInquiry").item(0) != null) {
			// Ovo je Inquiry
			request = new PostInquiryRequest();
			stats.incInquiryRequestCount();
		} else if (doc.getElementsByTagName("PostRequest").item(0) != null) {
			// Ovo je Request
			request = new PostRequest();
			stats.incPostRequestCount();
		} else if (doc.getElementsByTagName("LinkStart").item(0) != null) {
			// Ovo je "zivost linka"
			request = new LinkStartRequest();
		} else if (doc.getElementsByTagName("LinkDescription").item(0) != null) {
			// Ovo je "zivost linka"
			request = new LinkDescriptionRequest();
		} else {
			stats.incUnknownRequestCount();
			// The unknown counter is incremented before the throw, so rejected messages still
			// appear in the statistics.
			throw new XmlRecordUnknowException("I99", "Nepoznati zahtjev");
		}

		request.setDocument(doc);
		return request;
	}
}
