/*
 * Stand-in for the maker's HTTP library hr.taltalix.util.http.server, which can't be had:
 * a small working replacement with only what the operaproxy handlers call.
 */
package hr.taltalix.util.http.server;

import hr.taltalix.util.http.server.forms.HttpFormParser;

import java.io.IOException;

/**
 * Serves the file under the request path (/js/..., /css/..., /res/..., /download/...) from /web.
 */
public class DefaultHttpHandler extends AbstractHttpHandler {

	@Override
	protected byte[] createResponse(String uri) throws IOException {
		return createResponseFromFile(uri.split("\\?")[0].substring(1));
	}

	@Override
	protected byte[] createPostResponse(String uri, HttpFormParser parser) {
		return null;
	}

	@Override
	protected byte[] prepareResponse(byte[] response) {
		return response;
	}
}
