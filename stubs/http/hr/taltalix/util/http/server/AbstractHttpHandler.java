/*
 * Stand-in for the maker's HTTP library hr.taltalix.util.http.server, which can't be had:
 * a small working replacement with only what the operaproxy handlers call.
 */
package hr.taltalix.util.http.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import hr.taltalix.util.http.server.forms.HttpFormParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Handler of one context: GET answers createResponse(uri) passed through prepareResponse,
 * POST answers createPostResponse(uri, parser). The pages are read from /web on the classpath.
 */
public abstract class AbstractHttpHandler implements HttpHandler {

	/** decoded query parameters of the current request, null when it has no query */
	protected Map<String, String> parameters = null;

	protected abstract byte[] createResponse(String uri) throws IOException;

	protected abstract byte[] createPostResponse(String uri, HttpFormParser parser) throws IOException;

	protected abstract byte[] prepareResponse(byte[] response);

	/** the bytes of a page under /web, or null when there is no such page */
	protected byte[] createResponseFromFile(String name) throws IOException {
		if (name.contains("..")) return null;
		try (InputStream in = AbstractHttpHandler.class.getResourceAsStream("/web/" + name)) {
			return in == null ? null : in.readAllBytes();
		}
	}

	@Override
	public void handle(HttpExchange t) throws IOException {
		try {
			String uri = t.getRequestURI().toString();
			parameters = parseQuery(t.getRequestURI().getRawQuery());
			byte[] response = null;
			if ("GET".equalsIgnoreCase(t.getRequestMethod())) {
				response = createResponse(uri);
				if (response != null) response = prepareResponse(response);
			} else if ("POST".equalsIgnoreCase(t.getRequestMethod())) {
				String contentType = t.getRequestHeaders().getFirst("Content-Type");
				HttpFormParser parser = null;
				if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
					parser = new HttpFormParser(contentType, t.getRequestBody());
				}
				response = createPostResponse(uri, parser);
			}
			if (response == null) {
				t.sendResponseHeaders(404, -1);
				return;
			}
			String type = URLConnection.guessContentTypeFromName(t.getRequestURI().getPath());
			if (type != null) t.getResponseHeaders().set("Content-Type", type);
			t.sendResponseHeaders(200, response.length);
			try (OutputStream os = t.getResponseBody()) {
				os.write(response);
			}
		} finally {
			t.close();
		}
	}

	private static Map<String, String> parseQuery(String query) {
		if (query == null) return null;
		Map<String, String> map = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}
}
