/*
 * Serves menu.html for plain requests. For URIs containing "refresh" it returns an INFO XML
 * fragment with the current date (dd.MM.yyyy), time (HH:mm:ss), local host name, user info and
 * version from the application context. POST is not handled and yields null.
 */
package hr.taltalix.operaproxy.ui;

import hr.taltalix.operaproxy.AppContext;
import hr.taltalix.util.http.server.AbstractHttpHandler;
import hr.taltalix.util.http.server.forms.HttpFormParser;

import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MenuHandler extends AbstractHttpHandler {

	@Override
	protected byte[] prepareResponse(byte[] response) {
		return response;
	}

	@Override
	protected byte[] createResponse(String uri) throws IOException {
		if (uri.toLowerCase().indexOf("refresh")<0) {
			return createResponseFromFile("menu.html");
		} else {
			// Create XML string

			SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yyyy");			 
			// Both formatters read the same Date, so the date and time describe one instant.
			SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");			 
			Date date = new Date();			 
			
			String s = "<INFO>";
			
			s += "<DATE>" + dateFormatter.format(date) + "</DATE>";
			s += "<TIME>" + timeFormatter.format(date) + "</TIME>";
			// getLocalHost can throw UnknownHostException, an IOException, which propagates out of
			// createResponse.
			s += "<HOST>" + InetAddress.getLocalHost().getHostName() + "</HOST>";
			s += "<USERINFO>" + AppContext.getContext().getUserInfo() + "</USERINFO>";
			s += "<VERSION>" + AppContext.getContext().getVersion() + "</VERSION>";
			s += "</INFO>";
			
			return s.getBytes();
		}
	}

	@Override
	protected byte[] createPostResponse(String uri, HttpFormParser parser) {
		return null;
	}

}
