/*
 * Fills the first LinkDescription element of an already parsed document with the current date
 * (ddMMyy), time (HHmmss) and a fixed VerNum of 1.0. Its type is LinkDescription and its ID is the
 * fixed string LinkAlive.
 */
package hr.taltalix.operaproxy.xml;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * Zahtjev "zivosti" veze
 */
public class LinkDescriptionRequest extends Request {

	public void prepareRequest() {
		// One Date feeds both formats, so the date and time strings describe the same instant and
		// cannot fall on either side of midnight.
		Date currentTime = new Date();
		SimpleDateFormat df = new SimpleDateFormat("ddMMyy");
		String date = df.format(currentTime);

		df = new SimpleDateFormat("HHmmss");
		String time = df.format(currentTime);

		// If the document has no LinkDescription element, item(0) is null and setAttribute throws
		// NullPointerException.
		Element zaglavlje = (Element) getDocument().getElementsByTagName(
				"LinkDescription").item(0);
		zaglavlje.setAttribute("Date", date);

		zaglavlje.setAttribute("Time", time);
		zaglavlje.setAttribute("VerNum", "1.0");
	}

	public String toString() {
		return getString();
	}

	@Override
	public String getRequestType() {
		return "LinkDescription";
	}

	@Override
	public String getRequestID() {
		return "LinkAlive";
	}
}
