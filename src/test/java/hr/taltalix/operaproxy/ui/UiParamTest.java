/*
 * Checks the UI parameter page. A 5-character admin password is refused. Saving a new UI port with
 * a longer password stores the port and a 16-hex-digit ui-secret, moves the UI to the new port,
 * enforces the password there and closes the old port.
 */
package hr.taltalix.operaproxy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hr.taltalix.operaproxy.AppContext;
import hr.taltalix.operaproxy.TestSupport;

import java.io.IOException;
import java.util.Properties;

import org.junit.Test;

public class UiParamTest {

	@Test
	public void passwordOfSixOrMoreIsSavedEncryptedAndUiMoves() throws Exception {
		TestSupport.writeProperties(18580, 18581, 18599, 1000, 1000);
		AppContext.getContext().startUIServer();

		String page = TestSupport.http("GET", 18581, "/uiparam", "admin:", null, null)[1];
		assertTrue(page, page.contains("name=\"admin_pwd\""));
		String refused = TestSupport.form(18581, "/uiparam", "admin:", "admin_pwd", "12345")[1];
		assertTrue(refused, refused.contains("GRE\ufffdKA: Lozinka mora biti du\ufffda od 5 znakova"));

		try {
			// The UI restarts on the new port while answering this request, so the connection may
			// drop, and the stored file is checked instead of the reply.
			TestSupport.form(18581, "/uiparam", "admin:", "https_port", "18582", "admin_pwd", "tajna123");
		} catch (IOException restartedUnderThisRequest) { }
		Properties stored = TestSupport.storedProperties();
		assertEquals("18582", stored.getProperty("proxy-https-port"));
		assertTrue(stored.getProperty("ui-secret").matches("[0-9a-f]{16}"));

		assertEquals("401", TestSupport.awaitHttp(18582, "/logs", "admin:")[0]);
		assertEquals("200", TestSupport.http("GET", 18582, "/logs", "admin:tajna123", null, null)[0]);
		String refresh = TestSupport.http("GET", 18582, "/uiparam?refresh", "admin:tajna123", null, null)[1];
		// The refresh data must not echo the plain password.
		assertTrue(refresh, refresh.contains("<https_port>18582</https_port>") && !refresh.contains("tajna123"));
		try {
			TestSupport.get(18581, "/");
			assertFalse("the old UI port still answers", true);
		} catch (IOException closed) { }
	}
}
