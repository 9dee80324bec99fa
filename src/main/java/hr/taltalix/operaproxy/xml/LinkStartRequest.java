/*
 * Stamps the first LinkStart element of the parsed document with the current date (ddMMyy) and
 * time (HHmmss). Unlike LinkDescriptionRequest it sets no VerNum, but it shares the fixed ID
 * LinkAlive.
 */
package hr.taltalix.operaproxy.xml;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

/**
 * Zahtjev "zivosti" veze
 */
public class LinkStartRequest extends Request {

	public void prepareRequest() {
		// Both strings are formatted from this single Date, so date and time always agree.
		Date currentTime = new Date();
		SimpleDateFormat df = new SimpleDateFormat("ddMMyy");
		String date = df.format(currentTime);

		df = new SimpleDateFormat("HHmmss");
		String time = df.format(currentTime);

		Element zaglavlje = (Element) getDocument().getElementsByTagName(
				"LinkStart").item(0);
		zaglavlje.setAttribute("Date", date);

		zaglavlje.setAttribute("Time", time);
	}

	public String toString() {
		return getString();
	}

	@Override
	public String getRequestType() {
		return "LinkStart"; 
	}

	@Override
	public String getRequestID() {
		return "LinkAlive";
	}
}
