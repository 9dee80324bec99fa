/*
 * Base for the request types. Each subclass names its root element through getRequestType, and
 * getAttribute reads attributes from the first element with that name in the parsed document.
 */
package hr.taltalix.operaproxy.xml;

import org.w3c.dom.Element;

public abstract class Request extends XmlRecord {

	public abstract void prepareRequest();

	public abstract String toString();

	public abstract String getRequestType();

	public abstract String getRequestID();

	public String getAttribute(String attribute) {
		// Throws NullPointerException if the document has no element named by getRequestType.
		Element zaglavlje = (Element) getDocument().getElementsByTagName(
				getRequestType()).item(0);
		return zaglavlje.getAttribute(attribute);
	}
}
