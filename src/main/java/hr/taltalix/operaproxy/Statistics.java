/*
 * Holds the proxy's counters and connection state behind synchronized methods and returns them as
 * one XML snapshot from toXml. Reset clears the request, posting, timing and error counters but
 * leaves connectedClients, lastClient and isConnected as they are. The average communication time
 * is kept as a running total and a sample count, and the mean is computed only when toXml runs.
 */
package hr.taltalix.operaproxy;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;

/**
 * Statistika rada proxyja; sve metode su sinkronizirane
 */
public class Statistics {
	private int connectedClients = 0;
	private String lastClient = "";
	/**
	 * A TreeMap, so toXml lists error codes in sorted order, and each value counts how often that
	 * code was recorded.
	 */
	private Map<String, Long> errorCodes = new TreeMap<String, Long>();
	private long postedCount = 0;
	private long commCount = 0;
	private long commElapsedTotal = 0;
	private long inquiryRequestCount = 0;
	private long postRequestCount = 0;
	private long unknownRequestCount = 0;
	private long linkStartRequestCount = 0;
	private boolean isConnected = false;

	public synchronized void incConnectedClients() {
		connectedClients++;
	}

	public synchronized void decConnectedClients() {
		connectedClients--;
	}

	public synchronized void setLastClient(InetSocketAddress client) {
		lastClient = client.getAddress().getHostAddress() + ":" + client.getPort();
	}

	public synchronized void incErrorCode(String errorCode) {
		// merge stores 1 for a new code and adds 1 to an existing count.
		errorCodes.merge(errorCode, 1L, Long::sum);
	}

	public synchronized void incPostedCount() {
		postedCount++;
	}

	// svaki poziv dodaje jedno vrijeme komunikacije u prosjek
	public synchronized void setAverageCommElapsed(long elapsed) {
		// Each call is one sample, so the count and total must move together for the mean in toXml
		// to stay right.
		commCount++;
		commElapsedTotal += elapsed;
	}

	public synchronized void incInquiryRequestCount() {
		inquiryRequestCount++;
	}

	public synchronized void incPostRequestCount() {
		postRequestCount++;
	}

	public synchronized void incUnknownRequestCount() {
		unknownRequestCount++;
	}

	public synchronized void incLinkStartRequestCount() {
		linkStartRequestCount++;
	}

	public synchronized void setIsConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	// brojaci na nulu
	public synchronized void Reset() {
		errorCodes.clear();
		postedCount = 0;
		commCount = 0;
		commElapsedTotal = 0;
		inquiryRequestCount = 0;
		postRequestCount = 0;
		unknownRequestCount = 0;
		linkStartRequestCount = 0;
	}

	public synchronized String toXml() {
		String s = "<STATISTICS>";
		s += "<CONNECTED_CLIENTS>" + connectedClients + "</CONNECTED_CLIENTS>";
		s += "<LAST_CLIENT>" + lastClient + "</LAST_CLIENT>";
		s += "<OPERA_CONNECTED>" + isConnected + "</OPERA_CONNECTED>";
		s += "<INQUIRY_REQUESTS>" + inquiryRequestCount + "</INQUIRY_REQUESTS>";
		s += "<POST_REQUESTS>" + postRequestCount + "</POST_REQUESTS>";
		s += "<POSTED>" + postedCount + "</POSTED>";
		s += "<UNKNOWN_REQUESTS>" + unknownRequestCount + "</UNKNOWN_REQUESTS>";
		s += "<LINKSTART_REQUESTS>" + linkStartRequestCount + "</LINKSTART_REQUESTS>";
		// Integer division truncates, so 250 ms over 3 samples reports 83, and with no samples it
		// reports 0 instead of dividing by zero.
		s += "<AVERAGE_COMM_MS>" + (commCount == 0 ? 0 : commElapsedTotal / commCount) + "</AVERAGE_COMM_MS>";
		s += "<ERRORS>";
		for (Map.Entry<String, Long> e : errorCodes.entrySet()) {
			s += "<ERROR code=\"" + e.getKey() + "\">" + e.getValue() + "</ERROR>";
		}
		s += "</ERRORS>";
		s += "</STATISTICS>";
		return s;
	}
}
