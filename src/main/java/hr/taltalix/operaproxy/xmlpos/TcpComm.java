/*
 * Connects callers to one TCP link to the Opera service. send() puts a RequestRecord into
 * requestMap, keyed by request ID, and into requestQueue, then polls that record until a response
 * appears or the Opera timeout passes. The TcpCommThread started by start() connects to the
 * host:port in the server URL and performs a LinkDescription handshake. It then sends queued
 * requests one per pass, sends LinkStart keep-alives when idle, and reads STX/ETX-framed replies,
 * matching each to its record by response ID. The socket, its streams, bInitialized and
 * linkAliveStart are shared by callers and that thread.
 */
package hr.taltalix.operaproxy.xmlpos;

import hr.taltalix.operaproxy.AppContext;
import hr.taltalix.operaproxy.xml.PostAnswerResponse;
import hr.taltalix.operaproxy.xml.Request;
import hr.taltalix.operaproxy.xml.RequestFactory;
import hr.taltalix.operaproxy.xml.Response;
import hr.taltalix.operaproxy.xml.ResponseFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TcpComm {
    /**
     * Date and Time attributes from the latest LinkDescription or LinkStart reply, written by the
     * worker thread and returned to callers that send LinkStart.
     */
    volatile String lastAliveDate = "";
    volatile String lastAliveTime = "";

    /**
     * Milliseconds of the last keep-alive. The worker sends a new LinkStart once more than 300000
     * ms (5 minutes) have passed, so setting this to now minus 300000 makes the next idle pass
     * send one at once.
     */
    private volatile long linkAliveStart = 0;
    /**
     * Set only when a LinkDescription reply arrives, and cleared on every connect and close; while
     * false, send() answers with error I91.
     */
    private volatile boolean bInitialized = false;

    private Socket socket = null;
    private DataOutputStream socketOut = null;
    private DataInputStream socketIn = null;

    /**
     * Records awaiting a reply, including the worker's own handshake and keep-alive records, whose
     * presence here means "sent, no reply yet". The queue holds records not yet written to the
     * socket.
     */
    ConcurrentHashMap<String, RequestRecord> requestMap = new ConcurrentHashMap<String, RequestRecord>();
    ConcurrentLinkedQueue<RequestRecord> requestQueue = new ConcurrentLinkedQueue<RequestRecord>();

    private Logger logger = null;
    /**
     * Non-null while the worker runs; the worker clears it when interrupted, so start() can then
     * launch a new one.
     */
    private TcpCommThread thread = null;

    public TcpComm() {
	logger = Logger.getLogger("hr.taltalix.operaproxy.proxy");
    }

    private static String escapeXml(String text) {
	final StringWriter out = new StringWriter();

	if (null == text)
	    return null;
	final int sz = text.length();
	for (int i = 0; i < sz; i++) {
	    final char ch = text.charAt(i);
	    // Only 0x1f..0x7e pass through. Everything else becomes a hex reference, e.g. 'č' (0x10d)
	    // -> "&#x10d;". That includes the STX (0x02) and ETX (0x03) frame markers and all
	    // non-ASCII.
	    if (ch < 0x7f && ch >= 0x1f) {
		out.write(ch);
	    } else {
		out.write("&#x" + Integer.toHexString(ch) + ";");
	    }
	}
	return out.toString();
    }

    /**
     * Numeric references are decoded: "&#65;" and "&#x41;" both give "A". Every named entity,
     * known or not, becomes ".". A malformed numeric reference throws NumberFormatException.
     */
    public static String unescapeXML(final String xml) {
	// Group 1 is "#" or empty and group 2 runs to the next ';', so "&#x41;" gives "#" and "x41",
	// while "&amp;" gives "" and "amp".
	Pattern xmlEntityRegex = Pattern.compile("&(#?)([^;]+);");
	// Unfortunately, Matcher requires a StringBuffer instead of a
	// StringBuilder
	StringBuffer unescapedOutput = new StringBuffer(xml.length());

	Matcher m = xmlEntityRegex.matcher(xml);
	String entity;
	String hashmark;
	String ent;
	int code;
	Map<String, String> builtinEntities = null;
	while (m.find()) {
	    ent = m.group(2);
	    hashmark = m.group(1);
	    if ((hashmark != null) && (hashmark.length() > 0)) {
		if (ent.charAt(0) == 'x' || ent.charAt(0) == 'X') {
		    code = Integer.parseInt(ent.substring(1), 16);
		} else {
		    code = Integer.parseInt(ent);
		}
		entity = Character.toString((char) code);
	    } else {
		// The entity map is built lazily, only when a named entity first appears.
		if (builtinEntities == null) {
		    builtinEntities = buildBuiltinXMLEntityMap();
		}
		entity = builtinEntities.get(ent);
		if (entity == null) {
		    entity = ".";
		}
	    }
	    // quoteReplacement is needed because a decoded '$' or '\' would otherwise be read as a
	    // group reference by appendReplacement.
	    m.appendReplacement(unescapedOutput, Matcher.quoteReplacement(entity));
	}
	m.appendTail(unescapedOutput);
	return unescapedOutput.toString();
    }

    private static Map<String, String> buildBuiltinXMLEntityMap() {
	Map<String, String> entities = new HashMap<String, String>(10);
	entities.put("lt", ".");
	entities.put("gt", ".");
	entities.put("amp", ".");
	entities.put("apos", ".");
	entities.put("quot", ".");
	return entities;
    }

    /**
     * Backdates linkAliveStart so the worker's next idle pass sends a keep-alive, waits 500 ms,
     * then sends normally; an interrupt during the wait returns null without sending.
     */
    public Response sendAlive(Request request) {
	linkAliveStart = System.currentTimeMillis() - 300000L;
	try {
	    // wait a little bit ;-)
	    Thread.sleep(500);
	} catch (InterruptedException e1) {
	    return null;
	}
	return send(request);
    }

    public Response send(Request request) {
	Response response = null;

	// LinkStart is never queued; it is answered locally from the handshake state and the last
	// keep-alive date and time, and is null if ResponseFactory throws.
	if (request.getRequestType().equalsIgnoreCase("LinkStart")) {
	    logger.fine("Provjera veze");
	    try {
		response = ResponseFactory.createResponse("<PostAnswer/>");
		if (bInitialized) {
		    ((PostAnswerResponse) response).setError("OK", "");
		    ((PostAnswerResponse) response).setAttribute("Date", lastAliveDate);
		    ((PostAnswerResponse) response).setAttribute("Time", lastAliveTime);
		} else {
		    ((PostAnswerResponse) response).setError("I91", "Veza s Operom nije uspostavljena");
		}
		((PostAnswerResponse) response).setDate();
		logger.fine("Odgovor: " + response.toString());
	    } catch (Exception e) {
		logger.fine(e.getMessage());
	    }
	    return response;
	}

	logger.info("Šalje se zahtjev: " + request.getRequestType() + ": " + request.getRequestID());
	// The record goes into the map before the queue, so a reply arriving right after the worker
	// sends it can already be matched.
	RequestRecord record = new RequestRecord(request);
	requestMap.put(record.getRequest().getRequestID(), record);
	requestQueue.add(record);
	long timeout = AppContext.getContext().getOperaTimeout();
	// The worker sets the record's response, either from a reply or as error 99 after failed
	// sends; this loop checks it every 10 ms. An interrupt ends the wait early and leads to the
	// timeout answer.
	while (!record.isTimedout(timeout)) {
	    try {
		Thread.sleep(10);
	    } catch (InterruptedException e) {
		break;
	    }
	    response = record.getResponse();
	    if (null != response) {
		logger.info("Primljen je odgovor na zahtjev. " + request.getRequestType() + ": "
			+ request.getRequestID());
		break;
	    }
	}
	if (null == response) {
	    logger.info("Isteklo je vrijeme čekanja odgovora na zahtjev. " + request.getRequestType() + ": "
		    + request.getRequestID());
	    try {
		response = ResponseFactory.createResponse("<PostAnswer/>");
		if (bInitialized) {
		    // A timeout on a live link backdates linkAliveStart, so the worker checks the link
		    // with a LinkStart soon.
		    linkAliveStart = System.currentTimeMillis() - 300000L;
		    ((PostAnswerResponse) response).setError("I90", "Isteklo je vrijeme čekanja na odgovor");
		} else {
		    ((PostAnswerResponse) response).setError("I91", "Veza s Operom nije uspostavljena");
		}
	    } catch (Exception e) {
		logger.fine(e.getMessage());
	    }
	}
	// Removal runs on every path, so a late reply is logged as one to a nonexistent request, and a
	// record still queued is never sent.
	requestMap.remove(record.getRequest().getRequestID());
	requestQueue.remove(record);
	return response;
    }

    public void start() {
	if (null != thread)
	    return;
	thread = new TcpCommThread();
	thread.start();
    }

    public void stop() {
	if (null == thread)
	    return;
	// The worker sees the interrupt at the sleep at the top of its next pass, then closes the
	// socket and clears its own field.
	thread.interrupt();
    }

    private class TcpCommThread extends Thread {
	private void close() {
	    if (null != socket) {
		logger.warning("Prekinuta je veza sa  Opera servisom");
		try {
		    socket.close();
		} catch (IOException closeException) {
		    logger.finest(closeException.getMessage());
		}
		// A null socket makes run() reconnect on its next pass. bInitialized is cleared here, so
		// send() answers I91 until the reconnect repeats the LinkDescription handshake.
		socket = null;
		bInitialized = false;
	    }
	}

	/**
	 * Escaping first keeps 0x02 and 0x03 out of the payload, so the only frame markers on the wire
	 * are the ones added here. A write failure closes the socket and throws TcpCommException.
	 */
	private void sendPacket(String packet) throws TcpCommException {

	    ByteArrayOutputStream os = new ByteArrayOutputStream();

	    packet = escapeXml(packet);

	    os.write(0x02);

	    try {
		os.write(packet.getBytes());
	    } catch (IOException writeException) {
		logger.warning(writeException.getMessage());
		throw new TcpCommException(writeException.getMessage(), writeException.getCause());
	    }

	    os.write(0x03);
	    try {
		logger.fine("Slanje: " + toHexString(os.toByteArray()));
		socketOut.write(os.toByteArray());
		return;
	    } catch (IOException e) {
		logger.warning("Greška pri slanju: " + e.getMessage());
		if (null != socket)
		    close();
		throw new TcpCommException(e.getMessage(), e.getCause());
	    }
	}

	// Renders packet bytes for logging, STX/ETX shown as markers
	public String toHexString(byte[] b) {
	    String s = "";
	    try {
		for (int i = 0; i < b.length; i++) {
		    if (b[i] == 0x02) {
			s += "<STX>";
			continue;
		    }
		    if (b[i] == 0x03) {
			s += "<ETX>";
			continue;
		    }
		    try {
			// A negative byte (0x80 and up) is not a valid code point for %c, so the inner catch
			// shows it as two hex digits, e.g. <c4>.
			s += String.format("%c", b[i]);
		    } catch (Exception e) {
			s += String.format("<%02x>", b[i]);
		    }
		}
	    } catch (Exception e) {
		return "Neispravni podaci";
	    }
	    return s;
	}

	@Override
	public void run() {
	    // inBuffer is true between STX and ETX; os collects only the payload, while log_os keeps
	    // all raw bytes for logging.
	    boolean inBuffer = false;
	    boolean bConnectFirstTry = true;

	    ByteArrayOutputStream os = new ByteArrayOutputStream();
	    ByteArrayOutputStream log_os = new ByteArrayOutputStream();

	    // The handshake and keep-alive requests are built once and reused on every connect; each
	    // use calls reset and prepareRequest before registering them in requestMap.
	    Request initReq = null;
	    Request aliveReq = null;
	    RequestRecord initRec = null;
	    RequestRecord aliveRec = null;

	    logger.info("Pokrenuta je komunikacija sa Opera servisom");

	    try {
		initReq = RequestFactory.createRequest("<LinkDescription/>");
		initRec = new RequestRecord(initReq);
		aliveReq = RequestFactory.createRequest("<LinkStart/>");
		aliveRec = new RequestRecord(aliveReq);
	    } catch (Exception e) {
		logger.fine(e.getMessage());
	    }

	    // Each pass connects if needed, then does one of these: the handshake, one queued request,
	    // or a keep-alive. It then drains whatever input is already buffered.
	    while (true) {
		try {
		    Thread.sleep(1);
		} catch (InterruptedException ie) {
		    logger.info("Komunikacija sa Opera servisom je zaustavljena");
		    close();
		    AppContext.getContext().getStatistics().setIsConnected(false);
		    TcpComm.this.thread = null;
		    return;
		}

		try {
		    if (null == socket) {
			AppContext.getContext().getStatistics().setIsConnected(false);
			// Failed connects are logged only until a handshake succeeds, which sets
			// bConnectFirstTry back to true.
			if (bConnectFirstTry) {
			    logger.fine("Povezivanje na " + AppContext.getContext().getServerURL());
			}
			socket = new Socket();
			socket.setKeepAlive(true);

			// The URL is split at its first ':', so "host:5010" gives host "host" and port 5010.
			// Without a ':' substring throws, and the catch retries on the next pass.
			String host = AppContext.getContext().getServerURL().substring(0,
				AppContext.getContext().getServerURL().indexOf(":"));
			String sport = AppContext.getContext().getServerURL().substring(
				AppContext.getContext().getServerURL().indexOf(":") + 1,
				AppContext.getContext().getServerURL().length());
			int port = Integer.parseInt(sport);

			socket.connect(new InetSocketAddress(host, port), 5000);

			socketIn = new DataInputStream(socket.getInputStream());
			socketOut = new DataOutputStream(socket.getOutputStream());
			bInitialized = false;
			logger.info("Veza je upostavljenja, inicijalizacija veze u toku... ");
		    }
		} catch (Exception e) {
		    if (bConnectFirstTry) {
			logger.warning("Neuspjelo povezivanje sa Opera servisom: " + e.getMessage());
			bConnectFirstTry = false;
		    }
		    continue;
		}

		// A failed connect leaves an unconnected socket behind; clearing it here makes the next
		// pass try again.
		if (socket.isClosed() || !socket.isConnected()) {
		    socket = null;
		    continue;
		}

		if (!bInitialized) {
		    // A handshake still pending past the alive timeout closes the link; with none pending,
		    // a fresh LinkDescription is sent.
		    if (null != requestMap.get(initReq.getRequestID())) {
			if (initRec.isTimedout(AppContext.getContext().getOperaAliveTimeout())) {
			    requestMap.remove(initReq.getRequestID());
			    logger.warning("Veza nije inicijalizirana, istekao je timeout za LinkAlive");
			    // timeout - konekcija nije iniciralizirana
			    close();
			    continue;
			}
		    } else {
			initRec.reset();
			initReq.prepareRequest();
			requestMap.put(initReq.getRequestID(), initRec);
			try {
			    sendPacket(initReq.getString());
			} catch (TcpCommException e) {
			    close();
			    continue;
			}
		    }
		} else {
		    bConnectFirstTry = true;
		    RequestRecord record = requestQueue.poll();
		    if (null != record) {
			logger.fine("SendQueue");
			logger.fine(record.getRequest().getRequestID());
			// Ima zahtjeva za slanje
			try {
			    record.setSendTime();
			    sendPacket(record.getRequest().getString());
			    record.setResponseTime();
			} catch (TcpCommException e) {
			    logger.warning(e.getMessage());
			    // A record is requeued after incRetries while it has not timed out and
			    // getRetries() is at most 3. Because the send failure also closed the socket, it
			    // waits for a reconnect and handshake. Otherwise the waiting caller gets a
			    // PostAnswer with error 99.
			    if (!record.isTimedout(AppContext.getContext().getOperaTimeout())
				    && record.getRetries() <= 3) {
				record.incRetries();
				requestQueue.add(record);
			    } else {
				try {
				    PostAnswerResponse response = (PostAnswerResponse) ResponseFactory
					    .createResponse("<PostAnswer/>");
				    response.setError("99", e.getMessage());
				    record.setResponse(response);
				} catch (Exception responseException) {
				    logger.fine(responseException.getMessage());
				}

			    }
			}
		    } else {
			// Nema zahtjeva za slanje
			if (null != requestMap.get(aliveReq.getRequestID())) {
			    // Poslan je linkstart koji još čeka odgovor
			    if (aliveRec.isTimedout(AppContext.getContext().getOperaAliveTimeout())) {
				// Nema odgovora u roku valjane linkalive
				// poruke ili je istekao timeout na slanje
				requestMap.remove(aliveReq.getRequestID());
				logger.warning("Veza nije aktivna, istekao je timeout za LinkAlive");
				close();
				continue;
			    }
			} else {
			    // Nema poslanog linkstarta koji čeka odgovor
			    // Da li treba poslati novu linkalive poruku
			    if (System.currentTimeMillis() - linkAliveStart > 300000L) {
				linkAliveStart = System.currentTimeMillis();
				aliveRec.reset();
				AppContext.getContext().getStatistics().incLinkStartRequestCount();
				aliveReq.prepareRequest();
				requestMap.put(aliveReq.getRequestID(), aliveRec);
				try {
				    sendPacket(aliveReq.getString());
				} catch (TcpCommException e) {
				    close();
				    continue;
				}
			    }
			}
		    }
		}

		// Prima popisuje sve znakove koji dolaze i notifikacije i
		// ostale podatke
		try {

		    // available() keeps reads from blocking, so the loop can keep sending; a partial frame
		    // stays in os until a later pass.
		    while (socketIn.available() > 0) {
			byte b = socketIn.readByte();
			log_os.write(b);
			if (b == 0x02) {
			    // An STX arriving while payload is buffered means the previous frame had no ETX,
			    // so that payload is dropped.
			    if (os.size() > 0) {
				logger.fine("RX: " + toHexString(log_os.toByteArray()));
				logger.warning("Primljen je neispravan paket podataka");
				log_os.reset();
			    }
			    inBuffer = true;
			    os.reset();
			    continue;
			}
			if (b == 0x03) {
			    logger.fine("RX: " + toHexString(log_os.toByteArray()));
			    if (!inBuffer) {
				logger.warning("Primljen je neispravan paket podataka");
				os.reset();
				log_os.reset();
				continue;
			    }
			    inBuffer = false;
			    // Obradi prihvaćeno
			    Response response = ResponseFactory.createResponse(unescapeXML(os.toString()));
			    os.reset();
			    log_os.reset();
			    RequestRecord rec = requestMap.get(response.getResponseID());
			    if (rec != null) {
				// Handshake and keep-alive replies update the link state only; no caller waits on
				// them, so they never reach setResponse.
				if (rec.getRequest().getRequestType().equalsIgnoreCase("LinkDescription")) {
				    bInitialized = true;
				    linkAliveStart = System.currentTimeMillis();
				    requestMap.remove(response.getResponseID());
				    logger.info("Veza je inicijalizirana");
				    lastAliveDate = response.getAttribute("Date");
				    lastAliveTime = response.getAttribute("Time");
				    AppContext.getContext().getStatistics().setIsConnected(true);
				    continue;
				} else if (rec.getRequest().getRequestType().equalsIgnoreCase("LinkStart")) {
				    logger.fine("Primljen je LinkAlive ");
				    requestMap.remove(response.getResponseID());
				    lastAliveDate = response.getAttribute("Date");
				    lastAliveTime = response.getAttribute("Time");
				    continue;
				}
				// An ordinary reply is handed to the send() call polling this record.
				rec.setResponse(response);
			    } else {
				logger.warning("Primljen je odgovor na nepostojeći zahtjev "
					+ response.getResponseID());
			    }
			    continue;
			}
			// Bytes outside a frame are dropped from the payload and kept only in the log buffer.
			if (inBuffer) {
			    os.write(b);
			}
		    }

		} catch (Exception e) {
		    // Any read or parse error logs the stack trace and closes the link, forcing a
		    // reconnect and a new handshake.
		    StringWriter errors = new StringWriter();
		    e.printStackTrace(new PrintWriter(errors));
		    logger.warning("RX greška:" + errors.toString());
		    close();
		}
	    }
	}
    }
}
