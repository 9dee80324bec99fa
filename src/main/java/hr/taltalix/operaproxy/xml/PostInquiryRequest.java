/*
 * Sets SequenceNumber on the PostInquiry element from the application context's sequence number,
 * and builds its ID from WorkstationId and SequenceNumber.
 */
package hr.taltalix.operaproxy.xml;

import hr.taltalix.operaproxy.AppContext;

import org.w3c.dom.Element;

public class PostInquiryRequest extends Request {

	public void prepareRequest() {
		Element zaglavlje = (Element) getDocument().getElementsByTagName(
				getRequestType()).item(0);
		// Whatever sequence number the sender supplied is overwritten here, so getRequestID
		// reports the context's number only after this call.
		zaglavlje.setAttribute("SequenceNumber", AppContext.getContext().getSequnceNumber().toString());
		
	}
	
	public String toString() {
		return getString();
	}
	
	@Override
	public String getRequestType() {
		return "PostInquiry";
	}

	@Override
	public String getRequestID() {
		// For example, WorkstationId 7 and SequenceNumber 42 give the ID "7/42".
		return getAttribute("WorkstationId") + "/" + 
				getAttribute("SequenceNumber");
	}
}
