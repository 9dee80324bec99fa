package hr.taltalix.operaproxy.xmlpos;

/**
 * Exception class that represents errors related to TCP communication
 * 
 */
public class TcpCommException extends Exception {
	public TcpCommException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure reachable through getCause().
	 */
	public TcpCommException(String message, Throwable reason) {
		super(message, reason);
	}
}
