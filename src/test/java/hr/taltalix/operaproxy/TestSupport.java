package hr.taltalix.operaproxy;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Tests run in target/test-work: their own operaproxy.properties, ports and log files.
 */
public final class TestSupport {

	/** writes operaproxy.properties for the test's own ports and timeouts, then reloads it */
	public static void writeProperties(int httpPort, int uiPort, int operaPort, int timeout, int aliveTimeout) throws IOException {
		String s = "proxy-http-port=" + httpPort + "\nproxy-https-port=" + uiPort + "\nopera-url=127.0.0.1:" + operaPort
				+ "\nopera-timeout=" + timeout + "\nopera-alive-timeout=" + aliveTimeout + "\nui-secret=\n";
		try (OutputStream out = new FileOutputStream("operaproxy.properties")) {
			out.write(s.getBytes(StandardCharsets.ISO_8859_1));
		}
		AppContext.getContext().loadProperties();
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
			if (contentType != null) c.setRequestProperty("Content-Type", contentType);
			c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int code = c.getResponseCode();
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { String.valueOf(code), text };
	}

	public static String get(int port, String path) throws IOException {
		return http("GET", port, path, null, null, null)[1];
	}

	public static String post(int port, String path, String body) throws IOException {
		return http("POST", port, path, null, null, body)[1];
	}
}
