/*
 * Works on the PostRequest element the same way PostInquiryRequest works on PostInquiry:
 * prepareRequest replaces SequenceNumber with the context's sequence number, and the ID joins
 * WorkstationId and SequenceNumber with a slash.
 */
package hr.taltalix.operaproxy.xml;

import hr.taltalix.operaproxy.AppContext;

import org.w3c.dom.Element;

public class PostRequest extends Request {

	public void prepareRequest() {
		Element zaglavlje = (Element) getDocument().getElementsByTagName(
				getRequestType()).item(0);
		// Called before getRequestID, this makes the ID carry the context's number instead of the
		// received one.
		zaglavlje.setAttribute("SequenceNumber", AppContext.getContext().getSequnceNumber().toString());
	}
	
	public String toString() {
		return null;
	}
	
	@Override
	public String getRequestType() {
		return "PostRequest";
	}
	
	@Override
	public String getRequestID() {
		return getAttribute("WorkstationId") + "/" + 
				getAttribute("SequenceNumber");
	}
}
