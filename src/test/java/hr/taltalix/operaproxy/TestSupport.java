/*
 * Gives the tests plain HTTP helpers and a way to rewrite operaproxy.properties in the working
 * directory and reload it into AppContext. Every request goes through http, which returns the
 * status and the body as strings. form builds a multipart body, awaitHttp retries while a server
 * is starting, and get and post return only the body.
 */
package hr.taltalix.operaproxy;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * Tests run in target/test-work: their own operaproxy.properties, ports and log files.
 */
public final class TestSupport {

	/** writes operaproxy.properties for the test's own ports and timeouts, then reloads it */
	public static void writeProperties(int httpPort, int uiPort, int operaPort, int timeout, int aliveTimeout) throws IOException {
		String s = "proxy-http-port=" + httpPort + "\nproxy-https-port=" + uiPort + "\nopera-url=127.0.0.1:" + operaPort
				+ "\nopera-timeout=" + timeout + "\nopera-alive-timeout=" + aliveTimeout + "\nui-secret=\n";
		try (OutputStream out = new FileOutputStream("operaproxy.properties")) {
			// ISO-8859-1 matches the encoding Properties uses when loading from a byte stream.
			out.write(s.getBytes(StandardCharsets.ISO_8859_1));
		}
		AppContext.getContext().loadProperties();
	}

	public static Properties storedProperties() throws IOException {
		Properties stored = new Properties();
		try (FileReader in = new FileReader("operaproxy.properties")) {
			stored.load(in);
		}
		return stored;
	}

	/** { status, body } of one request; auth is "user:password" or null */
	public static String[] http(String method, int port, String path, String auth, String contentType, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setRequestMethod(method);
		if (auth != null) {
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
		}
		if (body != null) {
			c.setDoOutput(true);
			// Without an explicit type, HttpURLConnection sends its default form-encoded content
			// type with the body.
			if (contentType != null) c.setRequestProperty("Content-Type", contentType);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int code = c.getResponseCode();
		// Error responses have no input stream, so the body comes from getErrorStream, which can
		// be null, and that case gives an empty body.
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(code), text };
	}

	/** posts the fields (name, value, name, value ...) as multipart/form-data */
	public static String[] form(int port, String path, String auth, String... fields) throws IOException {
		String body = "";
		// Fields come in name and value pairs, and an odd count makes fields[i + 1] run past the
		// array.
		for (int i = 0; i < fields.length; i += 2) {
			body += "--b0undary\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n";
		}
		// The closing boundary carries two trailing dashes, so fields a, 1 produce one part
		// followed by --b0undary--.
		return http("POST", port, path, auth, "multipart/form-data; boundary=b0undary", body + "--b0undary--\r\n");
	}

	/** { status, body } from a server that may still be starting */
	public static String[] awaitHttp(int port, String path, String auth) throws Exception {
		for (int i = 0;; i++) {
			try {
				return http("GET", port, path, auth, null, null);
			} catch (IOException notYet) {
				// Tries 101 times at 100 ms intervals, about 10 seconds, then rethrows the last
				// failure, while HTTP error statuses are returned rather than retried.
				if (i == 100) throw notYet;
				Thread.sleep(100);
			}
		}
	}

	public static String get(int port, String path) throws IOException {
		return http("GET", port, path, null, null, null)[1];
	}

	public static String post(int port, String path, String body) throws IOException {
		return http("POST", port, path, null, null, body)[1];
	}
}
