package hr.taltalix.operaproxy.xml;

/**
 * Greska pri obradi XML poruke, sa sifrom greske za odgovor
 */
public class XmlRecordException extends Exception {
	private final String errorCode;

	public XmlRecordException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public XmlRecordException(String errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
