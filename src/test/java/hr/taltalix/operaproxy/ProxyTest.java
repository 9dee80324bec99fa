/*
 * Starts the service through Proxy.windowsService, checks the UI info and expects the ERR Opera
 * status because nothing is started on port 18199. It then stops the service and checks that the
 * thread ends, that both ports can be bound again and that today's three log files exist.
 */
package hr.taltalix.operaproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class ProxyTest {

	@Test(timeout = 60000)
	public void windowsServiceStartsServersAndLogsAndStopEndsThem() throws Exception {
		TestSupport.writeProperties(18180, 18181, 18199, 2000, 1000);
		Thread service = new Thread(() -> Proxy.windowsService(new String[] { "start" }));
		service.start();
		String info = TestSupport.awaitHttp(18181, "/?refresh", null)[1];
		assertTrue(info, info.contains("<VERSION>1.0.1</VERSION>"));
		assertEquals("Opera Proxy\tOK\rOpera servis\tERR", TestSupport.get(18180, "/"));

		Proxy.windowsService(new String[] { "stop" });
		service.join(10000);
		assertFalse(service.isAlive());
		// Binding throws if a port is still held, so these lines prove the servers released their
		// ports.
		new ServerSocket(18180).close();
		new ServerSocket(18181).close();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		for (String log : new String[] { "proxy-", "request-", "operaproxy-http-" }) {
			assertTrue(log, new File(log + today + ".log").isFile());
		}
	}
}
