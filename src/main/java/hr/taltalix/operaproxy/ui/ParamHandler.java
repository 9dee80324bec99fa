/*
 * Shows and saves the proxy parameters. A plain request returns param.html, and a URI containing
 * "refresh" returns the current values as PARAMETERS XML. A form POST applies server_url,
 * http_port, pool_size, timeout and alive_timeout to the application context, storing each
 * accepted field right away, and then starts the proxy server again. Result messages go into the
 * page's %ERROR% placeholder, which prepareResponse blanks out when no message is set.
 */
package hr.taltalix.operaproxy.ui;

import hr.taltalix.operaproxy.AppContext;
import hr.taltalix.util.http.server.AbstractHttpHandler;
import hr.taltalix.util.http.server.forms.HttpFormParser;
import hr.taltalix.util.http.server.forms.ParamPart;
import hr.taltalix.util.http.server.forms.Part;

import java.io.IOException;

public class ParamHandler extends AbstractHttpHandler {

	/**
	 * Stvaranje greske
	 *
	 * @param uri URI
	 * @param msg Poruka
	 * @return Sadzaj 
	 * @throws java.io.IOException Greska pri I/O
	 */
	private byte[] createErrorResponse(String uri, String msg) throws IOException {
		// The page is built through createResponse, so the URI decides whether the message lands
		// in param.html or in the refresh XML, which has no placeholder.
		byte[] response = createResponse(uri);
		String newHtml = new String(response);
		
		// Inject error message
		newHtml = newHtml.replace("%ERROR%", "GRE\ufffdKA: " + msg);

		return newHtml.getBytes();
	}
	
	/**
	 * Stvaranje OK odgovora
	 *
	 * @param uri URI
	 * @param msg Poruka
	 * @return Sadzaj 
	 * @throws java.io.IOException Greska pri I/O
	 */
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
				// A file upload or an unknown field name aborts the whole form with a syntax
				// error.
				if (part.isFile()) return createErrorResponse(uri, "HTML sintaksna gre\ufffdka");
				
				paramPart = (ParamPart)part;
				
				if (part.getName().equals("server_url")) {
					AppContext.getContext().setServerURL(paramPart.getStringValue());
				} else if (part.getName().equals("http_port")) {
					AppContext.getContext().setHttpPort(Integer.parseInt(paramPart.getStringValue()));
				} else if (part.getName().equals("pool_size")) {
					AppContext.getContext().setPoolSize(Integer.parseInt(paramPart.getStringValue()));
				} else if (part.getName().equals("timeout")) {
					AppContext.getContext().setOperaTimeout(Integer.parseInt(paramPart.getStringValue()));
				} else if (part.getName().equals("alive_timeout")) {
					AppContext.getContext().setOperaAliveTimeout(Integer.parseInt(paramPart.getStringValue()));
				} else {
					return createErrorResponse(uri, "HTML sintaksna gre\ufffdka");
				}
				try {
					// Properties are stored after every field, so fields before a failing one stay
					// saved. For example, a non-numeric http_port after server_url keeps the new
					// URL, returns the syntax error from the outer catch and skips the restart.
					AppContext.getContext().storeProperties();
				} catch (Exception e) {
					return createErrorResponse(uri, "Spremanje nije uspjelo");
				}
			}
		} catch (Exception e) {
			return createErrorResponse(uri, "HTML sintaksna gre\ufffdka");
		}

		// Restart Proxy
		try {
			// Reached only after every part was applied and stored. A failed start is reported,
			// while the saved values stay in place.
			AppContext.getContext().startProxyServer();
			return createOkResponse(uri, "Parametri su uspje\ufffdno spremljeni");
		} catch (Exception e) {
			return createErrorResponse(uri, "Nije uspjelo pokretanje Proxy servera");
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
			return createResponseFromFile("param.html");
		} else {
			String newXml = "<PARAMETERS>";
			
			newXml += "<server_url>" + AppContext.getContext().getServerURL() + "</server_url>";
			newXml += "<timeout>" + AppContext.getContext().getOperaTimeout() + "</timeout>";
			newXml += "<alive_timeout>" + AppContext.getContext().getOperaAliveTimeout() + "</alive_timeout>";
			newXml += "<http_port>" + AppContext.getContext().getHttpPort() + "</http_port>";
			newXml += "<pool_size>" + AppContext.getContext().getPoolSize() + "</pool_size>";
			
			newXml += "</PARAMETERS>";
			return newXml.getBytes();
		}
	}
	
}
