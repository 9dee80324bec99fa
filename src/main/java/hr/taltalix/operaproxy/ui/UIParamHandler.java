/*
 * Shows and saves the UI server settings. A plain request returns uiparam.html, and a URI
 * containing "refresh" returns PARAMETERS XML. A form POST sets https_port and admin_pwd, stores
 * properties after each field and then starts the UI server again. Messages fill the %ERROR%
 * placeholder, which prepareResponse blanks out otherwise.
 */
package hr.taltalix.operaproxy.ui;

import hr.taltalix.operaproxy.AppContext;
import hr.taltalix.util.http.server.AbstractHttpHandler;
import hr.taltalix.util.http.server.forms.HttpFormParser;
import hr.taltalix.util.http.server.forms.ParamPart;
import hr.taltalix.util.http.server.forms.Part;

import java.io.IOException;

public class UIParamHandler extends AbstractHttpHandler {

	private byte[] createErrorResponse(String uri, String msg) throws IOException {
		byte[] response = createResponse(uri);
		String newHtml = new String(response);
		
		// Inject error message
		newHtml = newHtml.replace("%ERROR%", "GRE\ufffdKA: " + msg);

		return newHtml.getBytes();
	}
	
	private byte[] createOkResponse(String uri, String msg) throws IOException {
		byte[] response = createResponse(uri);
		String newHtml = new String(response);

		// Inject ok message
		newHtml = newHtml.replace("%ERROR%", msg);

		return newHtml.getBytes();
	}

	@Override
	protected byte[] createPostResponse(String uri, HttpFormParser parser) throws IOException {
		if (parser==null) return createErrorResponse(uri, "HTML sintaksna gre\ufffdka");
		
		Part part = null;
		ParamPart paramPart = null;
		
		try {
			while ((part=parser.readNextPart())!=null) {
				// Field names other than the two handled ones are skipped rather than rejected,
				// but properties are still stored after them.
				if (part.isFile()) return createErrorResponse(uri, "HTML sintaksna gre\ufffdka");
				
				paramPart = (ParamPart)part;
				
				if (part.getName().equals("https_port")) {
					AppContext.getContext().setHttpsPort(Integer.parseInt(paramPart.getStringValue()));
				} else if (part.getName().equals("admin_pwd")) {
					// Passwords of five characters or fewer are rejected, so "abcde" fails and
					// "abcdef" is accepted. An https_port applied earlier in the same form stays
					// stored.
					if (paramPart.getStringValue().length()<=5) return createErrorResponse(uri, "Lozinka mora biti du\ufffda od 5 znakova");
					AppContext.getContext().setAdminPassword(paramPart.getStringValue());
				}
				try {
					AppContext.getContext().storeProperties();
				} catch (Exception e) {
					return createErrorResponse(uri, "Spremanje nije uspjelo");
				}
			}
		} catch (Exception e) {
			return createErrorResponse(uri, "HTML sintaksna gre\ufffdka");
		}

		// Restart UI Server
		try {
			// Runs only after the whole form was applied and stored.
			AppContext.getContext().startUIServer();
			return createOkResponse(uri, "Parametri su uspje\ufffdno spremljeni");
		} catch (Exception e) {
			return createErrorResponse(uri, "Nije uspjelo ponovo pokretanje UI servera");
		}
	}

	@Override
	protected byte[] prepareResponse(byte[] response) {
		String newHtml = new String(response);
		
		// Replace ERROR placeholder
		newHtml = newHtml.replace("%ERROR%", "");

		return newHtml.getBytes();
	}

	@Override
	protected byte[] createResponse(String uri) throws IOException {
		if (uri.toLowerCase().indexOf("refresh")<0) {
			return createResponseFromFile("uiparam.html");
		} else {
			String newXml = "<PARAMETERS>";
			
			newXml += "<https_port>" + AppContext.getContext().getHttpsPort() + "</https_port>";
			// The password element is always sent empty, so the stored password never reaches the
			// page.
			newXml += "<admin_pwd></admin_pwd>";
			
			newXml += "</PARAMETERS>";
			return newXml.getBytes();
		}
	}
	
}
