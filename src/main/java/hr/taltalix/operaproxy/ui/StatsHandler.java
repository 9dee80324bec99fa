/*
 * Serves stats.html. For URIs containing "refresh" it returns the statistics as XML, and for URIs
 * containing "reset" it clears them first and then returns the cleared XML. POST yields null.
 */
package hr.taltalix.operaproxy.ui;

import hr.taltalix.operaproxy.AppContext;
import hr.taltalix.util.http.server.AbstractHttpHandler;
import hr.taltalix.util.http.server.forms.HttpFormParser;

import java.io.IOException;

public class StatsHandler extends AbstractHttpHandler {

	@Override
	protected byte[] prepareResponse(byte[] response) {
		return response;
	}

	@Override
	protected byte[] createResponse(String uri) throws IOException {
		// The "refresh" test comes first, so a URI containing both words does not reset.
		if (uri.toLowerCase().indexOf("refresh")>=0) {
			return AppContext.getContext().getStatistics().toXml().getBytes();
		} else if (uri.toLowerCase().indexOf("reset")>=0) {
			AppContext.getContext().getStatistics().Reset();
			return AppContext.getContext().getStatistics().toXml().getBytes();
		} else {
			return createResponseFromFile("stats.html");
		}
	}

	@Override
	protected byte[] createPostResponse(String uri, HttpFormParser parser) {
		return null;
	}

}
