/*
 * Receives HTTP exchanges for the proxy and routes them by method. A POST body is decoded with the
 * charset named in Content-Type, parsed into a Request, prepared and forwarded through the Opera
 * communicator. The reply, or a generated PostAnswer error, is written back with status 200. A GET
 * sends a LinkStart record through the alive channel and returns a two-row plain-text status, and
 * any other method gets status 404 with nothing written. POST traffic updates the shared
 * statistics (connected clients, last client, error codes, posted count, elapsed time) and is
 * logged as indented XML, except echo requests.
 */
package hr.taltalix.operaproxy;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import hr.taltalix.operaproxy.xml.PostAnswerResponse;
import hr.taltalix.operaproxy.xml.Request;
import hr.taltalix.operaproxy.xml.RequestFactory;
import hr.taltalix.operaproxy.xml.Response;
import hr.taltalix.operaproxy.xml.ResponseFactory;
import hr.taltalix.operaproxy.xml.XmlRecordException;
import hr.taltalix.operaproxy.xml.XmlRecordIOException;
import hr.taltalix.operaproxy.xml.XmlRecordParseException;
import hr.taltalix.operaproxy.xml.XmlRecordUnknowException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Klasa koja implementira cijeli procesprijema i obrade HTTP zahtjeva.
 * Podrzane su POST i GET metode, dok se ostale ne obradjuju.
 * 
 */
class RequestHandler implements HttpHandler {
	private Logger reqLogger = null;
	private Logger appLogger = null;
	/**
	 * Remote address and port as "host:port". It is reassigned at the start of every handle call
	 * and prefixed to each log line written for that exchange.
	 */
	private String clientName = "";
	
	/**
	 * Glavni ulaz u handler
	 */
	@Override
	public void handle(HttpExchange t) {
		// Set once the connected-client counter has been raised, so the IOException path lowers it
		// exactly once. On a normal return the counter is lowered right after handlePost.
		boolean bDec = false;

		clientName = t.getRemoteAddress().getAddress().getHostAddress() + ":"
			+t.getRemoteAddress().getPort();
		reqLogger = Logger.getLogger("hr.taltalix.operaproxy.request");
		appLogger = Logger.getLogger("hr.taltalix.operaproxy.proxy");
		appLogger.fine("Connected: " + clientName);

		try {
			if (t.getRequestMethod().compareToIgnoreCase("POST")==0) {
				AppContext.getContext().getStatistics().incConnectedClients();
				bDec = true;
				handlePost(t);
				AppContext.getContext().getStatistics().decConnectedClients();
			} else if (t.getRequestMethod().compareToIgnoreCase("GET")==0) {
				handleGet(t);
			} else {
				// Methods other than POST and GET get status 404 and no body is written.
				t.sendResponseHeaders(404, 0);
			}
		} catch (IOException e) {
			if (bDec) AppContext.getContext().getStatistics().decConnectedClients();
		}
		
		// Reached after both the normal path and the IOException path, so the exchange is closed
		// in each of them.
		t.close();
		appLogger.fine("Disconnected: " + clientName);	
	}

	/**
	 * Obrada POST zahtjeva
	 *
	 * @param t HTTP razmjena
	 * @throws java.io.IOException Greska pri I/O
	 */
	private void handlePost(HttpExchange t) throws IOException {
		// Used when the Content-Type header has no charset parameter.
		String encoding = "UTF-8";
		String answer = "";
		String requestString = "";
		Request r = null;
		Response response = null;

		// Start measuring time
		long startComm = System.currentTimeMillis();
		// Phase timings in milliseconds: rx for reading the body, creat for parsing, prep for
		// preparing and comm for the Opera round trip. Each stays 0 when its phase is not reached.
		Long rx = 0L;
		Long prep = 0L;
		Long creat = 0L;
		Long comm = 0L;

		// Set last client
		AppContext.getContext().getStatistics().setLastClient(t.getRemoteAddress());

		appLogger.fine("Checking header");
		try {
			// check encoding
			// Default is UTF-8
			Headers reqHeaders = t.getRequestHeaders();
			String contentType = reqHeaders.getFirst("Content-Type");

			if (contentType != null)
			{
				int charsetOff = contentType.indexOf("charset");
				if (charsetOff >= 0)
				{
					charsetOff = contentType.indexOf("=", charsetOff + 7);
					if (charsetOff >= 0)
					{
						// For "text/xml; charset="ISO-8859-2"; x=y" the search finds the '=' after
						// "charset" and takes the rest up to the next ';'. It then trims that text
						// and drops the quotes, giving ISO-8859-2.
						encoding = contentType.substring(charsetOff + 1).split(";")[0].trim().replace("\"", "");
					}
				}
			}

			// Read POST body
			BufferedReader br = new BufferedReader(new InputStreamReader(t.getRequestBody(), Charset.forName(encoding)));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				// Lines are rejoined with '\n', so CRLF bodies become LF and every line ends with
				// '\n'. The figure logged below counts characters.
				sb.append(line).append('\n');
			}
			appLogger.fine("Receive " + sb.length() + " bytes");

			requestString = sb.toString();

			rx = System.currentTimeMillis() - startComm;
			long startReq = System.currentTimeMillis();
			// Create request
			r = RequestFactory.createRequest(requestString);

			creat = System.currentTimeMillis() - startReq;
			
			// Prepare request
			startReq = System.currentTimeMillis();
			r.prepareRequest();
			appLogger.fine("Prepare " + r.toString());

			prep = System.currentTimeMillis() - startReq;
			
			// Send it and wait for response
			startReq = System.currentTimeMillis();
			// A null result means no reply came back from Opera. It is answered below with a
			// generated I99 error.
			response = AppContext.getContext().getOperaComm().send(r);
			comm = System.currentTimeMillis() - startReq;
			
			if (response!=null) {
				if (response.hasError()) {
					AppContext.getContext().getStatistics().incErrorCode(response.getErrorCode());
				} else {
					// Only successful replies to PostRequest records raise the posted counter.
					// Error replies are counted per error code instead.
					if (r.getRequestType().equalsIgnoreCase("PostRequest")) 
						AppContext.getContext().getStatistics().incPostedCount(); 
				}
				answer = response.getFullString();
			} else {
				// No answer -> create dummy with I99
				answer = this.createAnswer("I99", null, r);
				AppContext.getContext().getStatistics().incErrorCode("I99");
			}
		} catch (XmlRecordException e) {
			// r is still null here when the failure came from createRequest.
			answer = this.createAnswer(e.getErrorCode(), e, r);  
			AppContext.getContext().getStatistics().incErrorCode(e.getErrorCode());
		}

		// GOOD/BAD answers
		long startAnsw = System.currentTimeMillis();
		// Content-Length comes from the encoded byte array, so it matches the body even when
		// characters take more than one byte.
		byte[] bAnswer = answer.getBytes();
		t.sendResponseHeaders(200, bAnswer.length);
		OutputStream os = t.getResponseBody();
		os.write(bAnswer);
		os.close();
		appLogger.fine("Return " + bAnswer.length + " bytes");
		
		Long ans = System.currentTimeMillis() - startAnsw;
		
		// Log POST/RESPONSE
		if (r==null) {
			this.writeCommChain(t.getRemoteAddress(), requestString, response, answer);
		} else {
			if (r.getDocument().getElementsByTagName("tns:EchoRequest").item(0)==null)
				this.writeCommChain(t.getRemoteAddress(), r.getString(), response, answer);
		}

		// The average is fed the total time, which includes writing the answer and logging.
		AppContext.getContext().getStatistics().setAverageCommElapsed(System.currentTimeMillis() - startComm);
		
		Long elapsed = System.currentTimeMillis() - startComm;
		appLogger.fine("Stats: RX="+rx.toString()+" CREATE="+creat.toString()+" PREP="+prep.toString()+" COMM="+comm.toString()+" RET="+ans.toString() + " TOT="+ elapsed.toString() + " ms");
	}

	/**
	 * Obrada GET zahtjeva. Provjerava se veza prema operi
	 *
	 * @param t HTTP razmjena
	 * @throws java.io.IOException Greska pri I/O
	 */
	private void handleGet(HttpExchange t) throws IOException {
		String answer = "";
		Response response = null;
		// Minimal record used as a link probe. Its reply only decides whether the Opera row reads
		// OK or ERR.
		String echoStr = "<LinkStart/>";

		try {
			Request echo = RequestFactory.createRequest(echoStr);

			echo.prepareRequest();
			response = AppContext.getContext().getOperaComm().sendAlive(echo);

			if (response!=null) {
				if (response.hasError()) {
					// Rows are separated by '\r' and columns by a tab. The proxy row reads OK
					// whenever the probe could be built and sent.
					answer = "Opera Proxy\tOK\rOpera servis\tERR";
				} else {
					answer = "Opera Proxy\tOK\rOpera servis\tOK";
				}
			} else {
				answer = "Opera Proxy\tOK\rOpera servis\tERR";
			}

		} catch (XmlRecordUnknowException e1) {
			// Failures while building or sending the probe mark the proxy itself as ERR and the
			// Opera state as unknown.
			answer = "Opera Proxy\tERR\rOpera servis\t???";
		} catch (XmlRecordParseException e1) {
			answer = "Opera Proxy\tERR\rOpera servis\t???";
		} catch (XmlRecordIOException e1) {
			answer = "Opera Proxy\tERR\rOpera servis\t???";
		}

		// GOOD answer
		t.sendResponseHeaders(200, answer.length());
		OutputStream os = t.getResponseBody();
		os.write(answer.getBytes());
		os.close();
	}

	/**
	 * Stvaranje odgovora za gresku
	 * @param sifraGreske Sifra greske
	 * @param exception XML Exception
	 * @return XML odgovor
	 */
	private String createAnswer(String sifraGreske, Exception exception, Request request) {
		// The generated PostAnswer carries the current date and an error. The error's first
		// argument is always "I99" and its second is the caller's code, or the exception message
		// when an exception is given. If the PostAnswer cannot be created, an empty answer is
		// returned.
		PostAnswerResponse response = null;

		try {
			response = (PostAnswerResponse) ResponseFactory.createResponse("<PostAnswer/>");
		} catch (Exception e) {
			return "";
		} 

		response.setDate();

		if (null == exception) {
			response.setError("I99", sifraGreske);
		} else {
			response.setError("I99", exception.getMessage());
		}

		return (response.getFullString());
	}

	/**
	 * Formatiranje komunikacije
	 *
	 * @param client Klijent
	 * @param request Vaucher/Zahtjev
	 * @param response Odgovor
	 * @param answer Odgovor
	 */
	private void writeCommChain(InetSocketAddress client, String request, Response response, String answer) {
		// Log POST
		if (request!=null) {
			reqLogger.fine(" "+clientName +" - POSLANO:\r\n--------------------------\r\n" + prettyPrintXml(request)
			+ "\r\n--------------------------\r\n");
		}

		// Log RESPONSE
		if (response!=null) {
			reqLogger.fine(" "+clientName +" - PRIMLJENO:\r\n--------------------------\r\n" + prettyPrintXml(response.getString())
			+ "\r\n--------------------------\r\n");
		}
	}
	
	// Prettify XML
	private String prettyPrintXml(String sourceXml)
	{
	    // Empty input is returned unchanged. Any parse or transform failure also falls back to the
	    // unformatted text.
	    if (sourceXml.isEmpty()) return sourceXml;
	   
		Source xmlInput = new StreamSource(new StringReader(sourceXml));
	    StreamResult xmlOutput = new StreamResult(new StringWriter());
		    
	    try
	    {
	        TransformerFactory transFactory = TransformerFactory.newInstance();
	        // Indentation is set in two places: this factory attribute and the per-transformer
	        // indent-amount key of 3 below.
	        transFactory.setAttribute("indent-number", 2);
	        // Client XML must not pull in external DTDs, entities or stylesheets
	        transFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
	        transFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
	        Transformer transformer = transFactory.newTransformer();
	        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
	        transformer.transform(xmlInput, xmlOutput);
	    }
	    catch(Exception e)
	    {
	        return sourceXml;
	    }
	    
	    return xmlOutput.getWriter().toString();
	}
}
