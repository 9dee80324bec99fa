/*
 * Wraps a PostAnswer document, reading and writing attributes on its PostAnswer element and
 * treating AnswerStatus as the error code.
 */
package hr.taltalix.operaproxy.xml;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Odgovor na PostRequest, i odgovor s greskom
 */
public class PostAnswerResponse extends Response {

	@Override
	public String getResponseType() {
		return "PostAnswer";
	}

	@Override
	public boolean hasError() {
		// Any value other than OK counts as an error, including a missing AnswerStatus, which DOM
		// returns as an empty string.
		return !"OK".equals(getErrorCode());
	}

	@Override
	public String getErrorCode() {
		return getAttribute("AnswerStatus");
	}

	public void setAttribute(String attribute, String value) {
		getElement().setAttribute(attribute, value);
	}

	public void setError(String status, String text) {
		setAttribute("AnswerStatus", status);
		setAttribute("ResponseText", text);
	}

	public void setDate() {
		// Date i Time iz istog trenutka, kao u LinkStartRequest
		Date currentTime = new Date();
		setAttribute("Date", new SimpleDateFormat("ddMMyy").format(currentTime));
		setAttribute("Time", new SimpleDateFormat("HHmmss").format(currentTime));
	}
}
