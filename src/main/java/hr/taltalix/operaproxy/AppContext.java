/*
 * Holds the proxy's configuration in one lazily created shared instance. It reads and writes that
 * configuration in operaproxy.properties in the working directory. It also starts and stops the
 * three runtime parts: the TCP link to the Opera POS service, the proxy HTTP server and the UI
 * HTTP server. Each start method first stops a running instance, then reloads the properties file,
 * so values saved through the UI take effect on the next start. Setters and the load/store methods
 * lock on propertiesAccess while changing fields, while getters read without locking; passwords
 * are kept in the file as hex text with each byte's bits inverted.
 */
package hr.taltalix.operaproxy;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import hr.taltalix.operaproxy.ui.LogsHandler;
import hr.taltalix.operaproxy.ui.MenuHandler;
import hr.taltalix.operaproxy.ui.ParamHandler;
import hr.taltalix.operaproxy.ui.StatsHandler;
import hr.taltalix.operaproxy.ui.UIParamHandler;
import hr.taltalix.operaproxy.xmlpos.TcpComm;
import hr.taltalix.util.http.server.DefaultHttpHandler;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Logger;

/**
 *
 * Singleton objekt AppContext drzi konfiguraciju servera i pruza metode za pristup i rukovanje serverskim procesima (startanje, zaustavljenje...)
 */
public class AppContext {

	// authenticator za UI server
	static class HttpsAuthenticator extends BasicAuthenticator {

		public HttpsAuthenticator(String realm) {
			super(realm);
		}

		/**
		 * The user name is compared case-insensitively and the password exactly. "iii" must match
		 * the keystore password and "admin" the admin password; any other name, or a wrong
		 * password, is rejected.
		 */
		@Override
		public boolean checkCredentials(String str, String paswd) {
			if (str.toLowerCase().equals("iii")) {
				if (paswd.equals(AppContext.getContext().getKeyStorePassword())) {
					return true;
				}
			} else if (str.toLowerCase().equals("admin")) {
				if (paswd.equals(AppContext.getContext().getAdminPassword())) {
					return true;
				}
			}
			return false;
		}

	}

	/**
	 * Backing counter for getSequnceNumber; it is only read or changed under the instance lock.
	 */
	private long sequenceNumber = 0L;

	private String verzija = "1.0.1";
	// informacija o korisniku (user-info)
	private String userInfo = "DEMO";
	// reference na http servere
	private HttpServer httpServer = null;
	/**
	 * Holds the UI server, which startUIServer creates with HttpServer.create; it is null whenever
	 * that server is stopped.
	 */
	private HttpServer httpsServer = null;
	// TCP komunikacija s OperaPOS servisom
	private TcpComm tcpComm = null;
	// konfiguracione vrijednosti
	private Integer httpPort = 8080;
	/**
	 * These defaults stay in force until loadProperties replaces them, and the same numbers are
	 * the fallbacks when a key is absent from the file.
	 */
	private Integer httpsPort = 8081;
		// adresa Opera POS servisa
	private String serverUrl = "127.0.0.1:9000";
	// timeout za Opera POS servis
	private Integer operaTimeout = 180000;
	// alive timeout za Opera POS servis
	private Integer operaAliveTimeout = 10000;
	// broj worker thread-ova u thread pool-u za proxy http
	private Integer poolSize = 5;
	// kriptirana sifra za UI server (HttpsAuthenticator)
	private String keystoreCrypted = "ENCRYPTED_PASSWORD";
	
			// keystore password
	static String keyStorePassword ="";
	// UI admin password
	static String adminPassword ="" ;
	// semafor za synhronizirani pristup svojstvima
	private Boolean propertiesAccess = false;

	// statistika rada
	private  Statistics stats = null;
	
	// singleton
	private static AppContext appContext = null;
	/**
	 * Proxy.start passes this to each DateFileHandler it creates.
	 */
	private Integer maxLogDays = 60;

	/**
	 * Being synchronized guarantees a single instance. The first call also tries to load the
	 * properties file; an IOException such as a missing file is ignored, so the field defaults
	 * stay.
	 */
	public static synchronized AppContext getContext() {
		if (appContext == null) {
			appContext = new AppContext();
			try {
				appContext.loadProperties();
			} catch (IOException e) { }

		}
		return appContext;
	}

	/**
	 * Reads the string as hex digit pairs, inverts each resulting byte and decodes the bytes with
	 * the platform charset. For example, "9e" gives 0x9E, which inverts to 0x61, which decodes to
	 * "a". An odd-length input makes charAt(i+1) throw on the last character.
	 */
	private String decrypt(String encrypted) {
		int len = encrypted.length();
		byte[] data = new byte[(len / 2)];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] =
					(byte) ((Character.digit(encrypted.charAt(i), 16) << 4) + Character.digit(encrypted.charAt(i+1), 16));
			// The compound assignment narrows the result back to byte, so only the low eight bits
			// of the mask apply, the same as ^ 0xFF in encrypt.
			data[i / 2] ^= 0xFFFFFFFF;
		}

		return new String(data);
	}

	/**
	 * Inverse of decrypt: each byte is inverted in place in the caller's array and written as two
	 * lowercase hex digits, so 'a' (0x61) becomes 0x9E and then "9e".
	 */
	private String encrypt(byte[] inBytes) {
		StringBuilder sb = new StringBuilder(inBytes.length*2);
		for (int i =0; i<inBytes.length; i++ ) {
			inBytes[i] ^= 0xFF;
			sb.append(Character.forDigit((inBytes[i] & 0xF0) >> 4, 16));
			sb.append(Character.forDigit((inBytes[i] & 0xF), 16));
		}
		return sb.toString();

	}

	// ucitavanje konfiguracije
	public void loadProperties() throws IOException {

		Logger logger = Logger.getLogger("hr.taltalix.operaproxy.proxy");

		// The path is relative to the working directory; a missing file throws here before any
		// field is touched.
		FileInputStream fIn = new FileInputStream("operaproxy.properties");

		Properties properties = new Properties();
		properties.load(fIn);
		fIn.close();

		// Keys are parsed in order. A malformed number stops the parse at that key, so earlier
		// fields keep their new values, that field and later ones keep their old values, and only
		// a warning is logged.
		synchronized (propertiesAccess) {
			try {
				logger.fine("U\u00c4\u0164itavanje parametara servisa");
				userInfo = properties.getProperty("user-info", "");
				adminPassword = decrypt(properties.getProperty("ui-secret", ""));
				// The keystore password always comes from the built-in keystoreCrypted value,
				// never from the file.
				keyStorePassword = decrypt(keystoreCrypted);
				serverUrl = properties.getProperty("opera-url", "127.0.0.1:9000");
				operaTimeout = Integer.parseInt(properties.getProperty("opera-timeout", "180000"));
				operaAliveTimeout = Integer.parseInt(properties.getProperty("opera-alive-timeout", "10000"));
				httpPort = Integer.parseInt(properties.getProperty("proxy-http-port", "8080"));
				httpsPort = Integer.parseInt(properties.getProperty("proxy-https-port", "8081"));
				poolSize = Integer.parseInt(properties.getProperty("proxy-pool-size", "5"));
				maxLogDays = Integer.parseInt(properties.getProperty("max-log-days", "60"));
			} catch (Exception e) {
				logger.warning("Gre\u0139\u02c7a pri u\u00c4\u0164itavanju parametara: " + e.getMessage());
			}
		}
	}

	// spremanje konfiguracije
	public void storeProperties() throws IOException {

		Logger logger = Logger.getLogger("hr.taltalix.operaproxy.proxy");

		// Opening the stream empties the existing file at once, before the lock is taken and the
		// new values are written.
		FileOutputStream fOut = new FileOutputStream("operaproxy.properties");

		Properties properties = new Properties();

		synchronized (propertiesAccess) {
			logger.fine("Spremanje parametara servisa");
			properties.put("user-info", userInfo);
			// getBytes uses the platform charset, which matches the charset decrypt uses to
			// rebuild the String; the keystore password is not written at all.
			properties.put("ui-secret", encrypt(adminPassword.getBytes()));
			properties.put("opera-url", serverUrl);
			properties.put("opera-timeout",operaTimeout.toString());
			properties.put("opera-alive-timeout",operaAliveTimeout.toString());
			properties.put("proxy-https-port",httpsPort.toString());
			properties.put("proxy-http-port",httpPort.toString());
			properties.put("proxy-pool-size",poolSize.toString());
			properties.put("max-log-days", maxLogDays.toString());

			properties.store(fOut, "Spremljeno kroz UI su\u00c4\u0164elje");
			fOut.close();

		}
	}
	public String getAdminPassword() {
		return adminPassword;
	}

	/**
	 * Setters only change memory. storeProperties must run before the next start, because every
	 * start method calls loadProperties and would overwrite unsaved values.
	 */
	public void setAdminPassword(String val) {
		synchronized (propertiesAccess) {
			adminPassword = val;
		}
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public Integer getMaxLogDays() {
		return maxLogDays;
	}

	public String getServerURL() {
		return serverUrl;
	}

	public void setMaxLogDays(int maxLogDays) {
		this.maxLogDays = maxLogDays;
	}

	public void setServerURL(String val) {
		synchronized (propertiesAccess) {
			serverUrl = val;
		}
	}

	public int getHttpPort() {
		return httpPort;
	}

	public void setHttpPort(Integer val) {
		synchronized (propertiesAccess) {
			httpPort=val;
		}
	}

	public int getHttpsPort() {
		return httpsPort;
	}

	public void setHttpsPort(Integer val) {
		synchronized (propertiesAccess) {
			httpsPort = val;
		}
	}

	/**
	 * The Statistics object is created on first request under the instance lock, so all callers
	 * share one instance.
	 */
	public synchronized  Statistics getStatistics() {
		if (stats == null) {
			stats = new Statistics();
		}
		return stats;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public void setPoolSize(Integer val) {
		synchronized (propertiesAccess) {
			poolSize = val;
		}
	}

	public int getOperaTimeout() {
		return operaTimeout;
	}

	public int getOperaAliveTimeout() {
		return operaAliveTimeout;
	}

	public void setOperaTimeout(Integer val) {
		synchronized (propertiesAccess) {
			operaTimeout = val;
		}
	}

	public void setOperaAliveTimeout(Integer val) {
		synchronized (propertiesAccess) {
			operaAliveTimeout = val;
		}
	}

	// starter/getter za TcpComm
	public TcpComm getOperaComm() {
		return tcpComm;
	}

	/**
	 * The order of steps is: stop any running link, create a new TcpComm, log the URL held at that
	 * moment, reload the file, and then start the link. Exceptions from loading or starting
	 * propagate to the caller.
	 */
	public TcpComm startOperaComm() throws Exception {
		if (tcpComm != null) synchronized (tcpComm) {
			stopOperaComm();
		}
		tcpComm = new TcpComm();
		Logger logger = Logger.getLogger("hr.taltalix.operaproxy.proxy");

		logger.info("Pokretanje komunikacije sa Opera servisom na: " + getServerURL());

		loadProperties();
		 tcpComm.start();
		 return tcpComm;
	}


	/**
	 * When no link exists this does nothing; otherwise it stops the link and clears the field so
	 * getOperaComm returns null.
	 */
	public void stopOperaComm() {
		if (tcpComm != null) synchronized (tcpComm) {

			// stopiranje, smrt

			Logger logger = Logger.getLogger("hr.taltalix.operaproxy.proxy");
			logger.info("Zaustavljanje komunikacije sa Opera servisomn");
			tcpComm.stop();
			tcpComm = null;
		}
	}

	// starter za Proxy web server
	public HttpServer startProxyServer() throws IOException {
		// A running server is stopped first. The port and pool size are read only after the file
		// is reloaded, and every path is routed to a single RequestHandler.
		if (httpServer != null) synchronized (httpServer) {
			stopProxyServer();
		}
		Logger logger = Logger.getLogger("hr.taltalix.operaproxy.proxy");

		logger.info("Pokretanje Proxy servera na portu: " + getHttpPort());

		loadProperties();
		 // 1000 is the socket backlog, meaning connections the OS may queue before they are
		 // accepted.
		 httpServer = HttpServer.create(new InetSocketAddress(getHttpPort()), 1000);

		 httpServer.createContext("/", new RequestHandler());

		 httpServer.setExecutor(Executors.newFixedThreadPool(getPoolSize()));
		 httpServer.start();
		 return httpServer;
	}


	public void stopProxyServer() {
		if (httpServer != null) synchronized (httpServer) {

			// stopiranje, smrt

			Logger logger = Logger.getLogger("hr.taltalix.operaproxy.proxy");
			logger.info("Zaustavljanje Proxy servera");
			// stop(0) closes without waiting for open exchanges. shutdownNow then interrupts the
			// worker threads, and the cast holds because the start methods install
			// Executors.newFixedThreadPool, which returns a ThreadPoolExecutor.
			httpServer.stop(0);
			((ThreadPoolExecutor) httpServer.getExecutor()).shutdownNow();
			httpServer = null;

		}
	}

	// starter za UI web server
	public HttpServer startUIServer() throws Exception {
		// Built like the proxy server, but with a backlog of 10 and a fixed pool of three worker
		// threads.
		if (httpsServer != null) synchronized (httpsServer) {
			stopUIServer();
		}
		Logger logger = Logger.getLogger("hr.taltalix.operaproxy.proxy");

		logger.info("Pokretanje UI servera na portu: " + getHttpsPort());

		loadProperties();
		try {
			Authenticator httpsAuth = new HttpsAuthenticator("OperaProxy - Prijava korisnika");

			httpsServer = HttpServer.create(new InetSocketAddress(getHttpsPort()), 10);


			httpsServer.setExecutor(Executors.newFixedThreadPool(3));

			// The root menu, /stats and the static-file contexts are open. /logs, /param and
			// /uiparam require HTTP Basic credentials checked by HttpsAuthenticator.
			httpsServer.createContext("/",new MenuHandler());
			httpsServer.createContext("/logs", new LogsHandler()).setAuthenticator(httpsAuth);
			httpsServer.createContext("/param", new ParamHandler()).setAuthenticator(httpsAuth);
			httpsServer.createContext("/uiparam", new UIParamHandler()).setAuthenticator(httpsAuth);
			httpsServer.createContext("/stats", new StatsHandler());
			httpsServer.createContext("/js", new DefaultHttpHandler());
			httpsServer.createContext("/res", new DefaultHttpHandler());
			httpsServer.createContext("/css", new DefaultHttpHandler());
			httpsServer.createContext("/download", new DefaultHttpHandler());
			httpsServer.start();
		} catch (Exception e) {
			logger.warning("Neuspjelo pokretanje https servera: " + e.getMessage());
			// The rethrown Exception carries the original's message and the original's cause, not
			// the original exception itself.
			throw new Exception(e.getMessage(), e.getCause());
		}

		 return httpsServer;
	}


	public void stopUIServer() {
		if (httpsServer != null) synchronized (httpsServer) {

			// stopiranje, smrt

			Logger logger = Logger.getLogger("hr.taltalix.operaproxy.proxy");
			logger.info("Zaustavljanje UI servera");
			httpsServer.stop(0);
			((ThreadPoolExecutor) httpsServer.getExecutor()).shutdownNow();
			httpsServer = null;

		}
	}

	public String getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(String val) {
		synchronized (propertiesAccess) {
			userInfo = val;
		}
	}

	public String getVersion() {
		return verzija;
	}

	// sekvencijalni broj u rasponu 1..1000000
	public synchronized Long getSequnceNumber() {
		// The range is 1..1000000: when the counter is at 1000000 it resets to 0 and is then
		// incremented, so the next value returned is 1.
		if (sequenceNumber  > 999999L) {
			sequenceNumber=0L;
		}
		return ++sequenceNumber;
	}

}
