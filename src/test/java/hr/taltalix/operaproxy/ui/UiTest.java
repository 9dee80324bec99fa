/*
 * Drives the admin UI over HTTP against one set of servers started once per class, with admin
 * password tajna123. The tests cover the menu and info XML, statistics refresh and reset, the log
 * viewer's listing and position-based reading, saving proxy settings that move the proxy port,
 * which pages need a login, and static files. Only the settings test moves the proxy port; the
 * others use the UI port alone.
 */
package hr.taltalix.operaproxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hr.taltalix.operaproxy.AppContext;
import hr.taltalix.operaproxy.TestSupport;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Admin UI jobs against the UI server as AppContext starts it.
 */
public class UiTest {
	private static final int UI = 18481;
	private static final String ADMIN = "admin:tajna123";

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.writeProperties(18480, UI, 18499, 1000, 1000);
		AppContext.getContext().startOperaComm();
		AppContext.getContext().startUIServer();
		AppContext.getContext().startProxyServer();
		AppContext.getContext().setAdminPassword("tajna123");
	}

	private static String[] get(String path, String auth) throws IOException {
		return TestSupport.http("GET", UI, path, auth, null, null);
	}

	@Test
	public void menuPageAndInfo() throws Exception {
		assertTrue(TestSupport.get(UI, "/").contains("href=\"/uiparam\""));
		String info = TestSupport.get(UI, "/?refresh");
		assertTrue(info, info.matches("<INFO><DATE>\\d\\d\\.\\d\\d\\.\\d{4}</DATE><TIME>\\d\\d:\\d\\d:\\d\\d</TIME><HOST>.+</HOST><USERINFO>.*</USERINFO><VERSION>1\\.0\\.1</VERSION></INFO>"));
	}

	@Test
	public void statisticsPageCountersAndReset() throws Exception {
		assertTrue(TestSupport.get(UI, "/stats").contains("/stats?refresh"));
		// The counter is raised directly so the refresh output has a known error code to show.
		AppContext.getContext().getStatistics().incErrorCode("I91");
		assertTrue(TestSupport.get(UI, "/stats?refresh").contains("<ERROR code=\"I91\">"));
		String reset = TestSupport.get(UI, "/stats?reset");
		assertTrue(reset, reset.startsWith("<STATISTICS>") && reset.contains("<ERRORS></ERRORS>"));
	}

	@Test
	public void logViewerListsReadsAndFollows() throws Exception {
		try (FileOutputStream out = new FileOutputStream("request-ui.log")) {
			out.write("prvi\r\n<PostList a=\"1\">\r\ntreci\r\n".getBytes("UTF-8"));
		}
		assertTrue(get("/logs", ADMIN)[1].contains("id=\"log\""));
		assertTrue(get("/logs?dir", ADMIN)[1].contains("<FILE>request-ui.log</FILE>"));
		// The file holds prvi\r\n (6 bytes), <PostList a="1">\r\n (18) and treci\r\n (7), 31 bytes
		// in all. fpos -1 reads the last two lines, returned URL-encoded, and POS 31 is the
		// position for the next read.
		assertEquals("<FILE><LINE>%3CPostList a=%221%22%3E</LINE><LINE>treci</LINE><POS>31</POS></FILE>",
				get("/logs?read&file=request-ui.log&fpos=-1&lines=2", ADMIN)[1]);
		try (FileOutputStream out = new FileOutputStream("request-ui.log", true)) {
			out.write("cetvrti\r\n".getBytes("UTF-8"));
		}
		// Appending cetvrti\r\n adds 9 bytes, so reading from 31 yields just that line and POS 40.
		assertEquals("<FILE><LINE>cetvrti</LINE><POS>40</POS></FILE>", get("/logs?read&file=request-ui.log&fpos=31&lines=10", ADMIN)[1]);

		// A missing file name or zero lines gives an empty FILE element, and a path leading out of
		// the working directory returns no lines.
		assertEquals("<FILE></FILE>", get("/logs?read&fpos=-1&lines=5", ADMIN)[1]);
		assertEquals("<FILE></FILE>", get("/logs?read&file=request-ui.log&fpos=-1&lines=0", ADMIN)[1]);
		assertFalse(get("/logs?read&file=../../pom.xml&fpos=0&lines=5", ADMIN)[1].contains("<LINE>"));
	}

	@Test
	public void proxySettingsAreSavedAndProxyRestarted() throws Exception {
		String page = get("/param", ADMIN)[1];
		assertTrue(page, page.contains("name=\"alive_timeout\"") && !page.contains("%ERROR%"));
		String saved = TestSupport.form(UI, "/param", ADMIN, "server_url", "127.0.0.1:18499", "http_port", "18482", "pool_size", "3",
				"timeout", "1500", "alive_timeout", "1200")[1];
		assertTrue(saved, saved.contains("Parametri su uspje"));
		Properties stored = TestSupport.storedProperties();
		assertEquals("18482", stored.getProperty("proxy-http-port"));
		assertEquals("1200", stored.getProperty("opera-alive-timeout"));
		// The proxy now answers on the saved port 18482, and the old port 18480 must refuse
		// connections.
		assertTrue(TestSupport.get(18482, "/").startsWith("Opera Proxy\tOK"));
		try {
			TestSupport.get(18480, "/");
			assertTrue("the old proxy port still answers", false);
		} catch (IOException closed) { }

		// A non-numeric timeout is answered with an error message instead of being saved.
		String bad = TestSupport.form(UI, "/param", ADMIN, "timeout", "abc")[1];
		assertTrue(bad, bad.contains("<p class=\"msg\">GRE\ufffdKA: HTML sintaksna gre\ufffdka</p>"));
	}

	@Test
	public void loginIsNeededOnlyWhereSet() throws Exception {
		for (String page : new String[] { "/logs", "/param", "/uiparam" }) {
			assertEquals("401", get(page, null)[0]);
			// Each protected page refuses requests with no credentials and with a wrong password,
			// while /stats needs none.
			assertEquals("401", get(page, "admin:tajna12")[0]);
			assertEquals("200", get(page, ADMIN)[0]);
		}
		assertEquals("200", get("/stats", null)[0]);
	}

	@Test
	public void staticFilesAreServed() throws Exception {
		assertTrue(TestSupport.get(UI, "/js/operaproxy.js").contains("function readLog"));
		assertTrue(TestSupport.get(UI, "/css/operaproxy.css").contains("#log"));
		assertEquals("404", get("/js/nema.js", null)[0]);
	}
}
