/*
 * Base for parsed answers: each subclass names its element type, and IDs and attributes are read
 * from the first element of that name in the held document.
 */
package hr.taltalix.operaproxy.xml;

import org.w3c.dom.Element;

public abstract class Response extends XmlRecord {

	public abstract String getResponseType();

	/**
	 * WorkstationId/SequenceNumber, kao Request.getRequestID za PostInquiry i PostRequest
	 */
	public String getResponseID() {
		// Missing attributes come back from DOM as empty strings, so a record with neither
		// attribute gets the ID "/".
		return getAttribute("WorkstationId") + "/" + getAttribute("SequenceNumber");
	}

	public boolean hasError() {
		return false;
	}

	public String getErrorCode() {
		return null;
	}

	/**
	 * Cita atribut prvog elementa imena getResponseType
	 */
	public String getAttribute(String attribute) {
		return getElement().getAttribute(attribute);
	}

	protected Element getElement() {
		// The document must contain such an element, otherwise item(0) is null and the caller's
		// attribute access throws a NullPointerException.
		return (Element) getDocument().getElementsByTagName(getResponseType()).item(0);
	}

	public String toString() {
		return getString();
	}
}
