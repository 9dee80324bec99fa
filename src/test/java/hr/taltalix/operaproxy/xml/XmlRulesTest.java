/*
 * Tests the XML factories. The root element picks the request or response class and updates the
 * statistics counters, and unknown roots and DOCTYPE documents fail with code I99. prepareRequest
 * numbers requests from a shared counter, and responses expose their ID and error status.
 */
package hr.taltalix.operaproxy.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hr.taltalix.operaproxy.AppContext;

import org.junit.Test;

public class XmlRulesTest {

	@Test
	public void documentDecidesRequestKindAndUnknownIsCounted() throws Exception {
		// The statistics are shared across tests, so they are cleared before counting one inquiry,
		// one posting and one unknown request.
		AppContext.getContext().getStatistics().Reset();
		// An encoding declaration other than UTF-8 is accepted.
		assertTrue(RequestFactory.createRequest("<?xml version=\"1.0\" encoding=\"ISO-8859-2\"?><PostInquiry/>") instanceof PostInquiryRequest);
		assertTrue(RequestFactory.createRequest("<PostRequest/>") instanceof PostRequest);
		assertTrue(RequestFactory.createRequest("<LinkStart/>") instanceof LinkStartRequest);
		assertTrue(RequestFactory.createRequest("<LinkDescription/>") instanceof LinkDescriptionRequest);
		try {
			RequestFactory.createRequest("<PostVoid/>");
			fail();
		} catch (XmlRecordUnknowException e) {
			assertEquals("I99", e.getErrorCode());
		}
		String stats = AppContext.getContext().getStatistics().toXml();
		assertTrue(stats, stats.contains("<INQUIRY_REQUESTS>1<") && stats.contains("<POST_REQUESTS>1<")
				&& stats.contains("<UNKNOWN_REQUESTS>1<"));
	}

	@Test
	public void prepareNumbersRequestsFromOneToAMillion() throws Exception {
		Request first = RequestFactory.createRequest("<PostInquiry WorkstationId=\"POS1\" SequenceNumber=\"77\"/>");
		Request second = RequestFactory.createRequest("<PostRequest WorkstationId=\"POS2\" SequenceNumber=\"77\"/>");
		first.prepareRequest();
		second.prepareRequest();
		long n = Long.parseLong(first.getAttribute("SequenceNumber"));
		// Both requests sent 77, but each prepareRequest takes the next shared number, so the
		// second gets one more than the first and keeps its own WorkstationId.
		assertEquals("POS2/" + (n + 1), second.getRequestID());
		// The loop ends only because each getSequnceNumber call advances the counter, and after
		// 1,000,000 the next value is expected to be 1.
		while (AppContext.getContext().getSequnceNumber() < 1000000L) { }
		assertEquals(Long.valueOf(1), AppContext.getContext().getSequnceNumber());
	}

	@Test
	public void responseIdsAndErrorStatus() throws Exception {
		Response answer = ResponseFactory.createResponse("<PostAnswer WorkstationId=\"POS1\" SequenceNumber=\"5\" AnswerStatus=\"NG\"/>");
		assertEquals("POS1/5", answer.getResponseID());
		assertTrue(answer.hasError());
		assertEquals("NG", answer.getErrorCode());
		((PostAnswerResponse) answer).setError("OK", "");
		assertFalse(answer.hasError());
		assertTrue(answer.getFullString().startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><PostAnswer "));
		assertFalse(answer.getString().startsWith("<?xml"));

		Response list = ResponseFactory.createResponse("<PostList WorkstationId=\"POS1\" SequenceNumber=\"6\"><PostListItem/></PostList>");
		assertEquals("POS1/6", list.getResponseID());
		assertFalse(list.hasError());
		Response alive = ResponseFactory.createResponse("<LinkAlive Date=\"010126\"/>");
		// LinkAlive has a fixed ID instead of WorkstationId/SequenceNumber.
		assertEquals("LinkAlive", alive.getResponseID());
		assertFalse(alive.hasError());
		try {
			ResponseFactory.createResponse("<PostVoid/>");
			fail();
		} catch (XmlRecordUnknowException e) {
			assertEquals("I99", e.getErrorCode());
		}
	}

	@Test
	public void doctypeIsRefused() throws Exception {
		// The DOCTYPE declares an external entity, and both factories must reject the document as
		// a parse error.
		String doctype = "<!DOCTYPE PostInquiry [<!ENTITY x SYSTEM \"file:///etc/hostname\">]><PostInquiry WorkstationId=\"&x;\"/>";
		try {
			RequestFactory.createRequest(doctype);
			fail();
		} catch (XmlRecordParseException e) {
			assertEquals("I99", e.getErrorCode());
		}
		try {
			ResponseFactory.createResponse(doctype.replace("PostInquiry", "PostAnswer"));
			fail();
		} catch (XmlRecordParseException e) {
			assertEquals("I99", e.getErrorCode());
		}
	}
}
