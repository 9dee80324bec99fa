package hr.taltalix.operaproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class OperaTimeoutTest {

	@Test(timeout = 60000)
	public void peerThatAnswersOnlyTheHandshakeGivesI90() throws Exception {
		TestSupport.writeProperties(18380, 18381, 18390, 1500, 1000);
		ServerSocket peer = new ServerSocket(18390, 1, InetAddress.getLoopbackAddress());
		Thread linkOnly = new Thread(() -> {
			try (Socket s = peer.accept()) {
				InputStream in = s.getInputStream();
				ByteArrayOutputStream frame = new ByteArrayOutputStream();
				for (int b; (b = in.read()) >= 0;) {
					if (b != 3) {
						frame.write(b);
					} else if (frame.toString("US-ASCII").startsWith("\u0002<Link")) {
						s.getOutputStream().write("\u0002<LinkAlive Date=\"010126\" Time=\"120000\"/>\u0003".getBytes("US-ASCII"));
						frame.reset();
					} else {
						frame.reset();
					}
				}
			} catch (Exception closed) { }
		});
		linkOnly.setDaemon(true);
		linkOnly.start();
		AppContext.getContext().startOperaComm();
		AppContext.getContext().startProxyServer();
		String link = null;
		for (int i = 0; i < 20 && !"Opera Proxy\tOK\rOpera servis\tOK".equals(link); i++) {
			link = TestSupport.get(18380, "/");
		}
		assertEquals("Opera Proxy\tOK\rOpera servis\tOK", link);

		String answer = TestSupport.post(18380, "/", "<PostInquiry InquiryInformation=\"101\" WorkstationId=\"POS1\" SequenceNumber=\"1\"/>");
		assertTrue(answer, answer.contains("AnswerStatus=\"I90\""));
		assertTrue(AppContext.getContext().getStatistics().toXml().contains("<ERROR code=\"I90\">1</ERROR>"));
	}
}
