/*
 * Runs POS jobs end to end. A separate Java process listens on the Opera port, the service is
 * started through Proxy.windowsService, and the tests post XML over HTTP to the proxy port. They
 * check inquiry renumbering and logging, postings answered OK and NG, I99 for bad XML, and the ERR
 * status and I91 answer while the Opera process is down, followed by reconnection. Every test
 * first waits for the OK link status, so each one works in any order, including after the
 * link-drop test restarts the process.
 */
package hr.taltalix.operaproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * POS jobs through the service as the service host starts it, against the Opera stand-in as the README
 * starts it.
 */
public class PosJobsTest {
	private static final int PROXY = 18280;
	private static final int OPERA = 18290;
	private static final String OK = "Opera Proxy\tOK\rOpera servis\tOK";
	/**
	 * Today's request log, deleted in start before the service runs so that its contents come from
	 * this run.
	 */
	private static final File REQUEST_LOG = new File("request-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
	private static Process opera;

	private static void startOpera() throws Exception {
		opera = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../../stubs/OperaStandIn.java",
				String.valueOf(OPERA)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls up to 300 times at 100 ms intervals, about 30 seconds, until the port accepts a
		// connection, and if it never does the method returns anyway and the later link checks
		// fail.
		for (int i = 0; i < 300; i++) {
			try (Socket probe = new Socket("127.0.0.1", OPERA)) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
	}

	private static void awaitLink(String expected) throws Exception {
		String answer = null;
		// Makes up to 40 tries, but the 100 ms pause happens only when the request throws, so a
		// reachable server reporting another status is asked again at once.
		for (int i = 0; i < 40 && !expected.equals(answer); i++) {
			try {
				answer = TestSupport.get(PROXY, "/");
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		assertEquals(expected, answer);
	}

	@BeforeClass
	public static void start() throws Exception {
		TestSupport.writeProperties(PROXY, 18281, OPERA, 3000, 1000);
		REQUEST_LOG.delete();
		startOpera();
		Thread service = new Thread(() -> Proxy.windowsService(new String[] { "start" }));
		// A daemon thread, so the running service does not keep the test JVM alive after the class
		// ends.
		service.setDaemon(true);
		service.start();
	}

	@AfterClass
	public static void stop() {
		opera.destroy();
	}

	@Test
	public void inquiryIsNumberedForwardedAnsweredAndLogged() throws Exception {
		awaitLink(OK);
		String list = TestSupport.post(PROXY, "/",
				"<PostInquiry InquiryInformation=\"Kova\u010di\u0107\" WorkstationId=\"POS1\" SequenceNumber=\"999\" RequestType=\"4\"/>");
		assertTrue(list, list.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><PostList "));
		assertTrue(list, list.contains("FirstName=\"Ana\" LastName=\"Kova\u010di\u0107\"") && list.contains("FirstName=\"Marko\""));
		// The proxy replaces the client's SequenceNumber, so 999 must not come back, while
		// WorkstationId must.
		assertTrue(list, list.contains("WorkstationId=\"POS1\"") && !list.contains("SequenceNumber=\"999\""));
		// The same kind of job sent with a quoted charset parameter in Content-Type, which must
		// still produce a guest list.
		String quoted = TestSupport.http("POST", PROXY, "/", null, "text/xml; charset=\"UTF-8\"",
				"<PostInquiry InquiryInformation=\"101\" WorkstationId=\"POS1\" SequenceNumber=\"5\"/>")[1];
		assertTrue(quoted, quoted.contains("LastName=\"Horvat\""));

		String log = new String(Files.readAllBytes(REQUEST_LOG.toPath()), "UTF-8");
		assertTrue(log, log.contains("POSLANO:") && log.contains("PRIMLJENO:") && log.contains("\n   <PostListItem "));
	}

	@Test
	public void postingIsAnsweredAndCounted() throws Exception {
		awaitLink(OK);
		Statistics stats = AppContext.getContext().getStatistics();
		// Counters are shared by all tests in this JVM, so they are cleared before counting.
		stats.Reset();
		String ok = TestSupport.post(PROXY, "/", "<PostRequest RoomNumber=\"101\" TotalAmount=\"1250\" WorkstationId=\"POS1\" SequenceNumber=\"1\"/>");
		assertTrue(ok, ok.contains("<PostAnswer AnswerStatus=\"OK\""));
		String ng = TestSupport.post(PROXY, "/", "<PostRequest RoomNumber=\"103\" TotalAmount=\"1250\" WorkstationId=\"POS1\" SequenceNumber=\"2\"/>");
		assertTrue(ng, ng.contains("AnswerStatus=\"NG\""));
		assertTrue(stats.toXml(), stats.toXml().contains("<POSTED>1</POSTED>") && stats.toXml().contains("<ERROR code=\"NG\">1</ERROR>"));
	}

	@Test
	public void malformedAndUnknownXmlAnswerI99AndAreCounted() throws Exception {
		awaitLink(OK);
		Statistics stats = AppContext.getContext().getStatistics();
		stats.Reset();
		for (String bad : new String[] { "<PostRequest RoomNumber=\"101\"", "<PostVoid/>" }) {
			String answer = TestSupport.post(PROXY, "/", bad);
			assertTrue(answer, answer.contains("<PostAnswer AnswerStatus=\"I99\""));
		}
		assertTrue(stats.toXml(), stats.toXml().contains("<ERROR code=\"I99\">2</ERROR>"));
	}

	@Test
	public void linkDropAnswersErrAndI91ThenReconnects() throws Exception {
		awaitLink(OK);
		opera.destroy();
		// Waiting for the process to exit ensures its port is closed before the proxy's status is
		// checked.
		opera.waitFor();
		awaitLink("Opera Proxy\tOK\rOpera servis\tERR");
		String answer = TestSupport.post(PROXY, "/", "<PostInquiry InquiryInformation=\"101\" WorkstationId=\"POS1\" SequenceNumber=\"3\"/>");
		assertTrue(answer, answer.contains("AnswerStatus=\"I91\""));
		assertFalse(AppContext.getContext().getStatistics().toXml().contains("<OPERA_CONNECTED>true"));

		startOpera();
		awaitLink(OK);
		assertTrue(AppContext.getContext().getStatistics().toXml().contains("<OPERA_CONNECTED>true"));
	}
}
