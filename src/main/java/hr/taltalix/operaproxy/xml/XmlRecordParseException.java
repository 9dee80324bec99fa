/*
 * Marks XML text that could not be parsed and carries the reply's error code.
 */
package hr.taltalix.operaproxy.xml;

public class XmlRecordParseException extends XmlRecordException {

	public XmlRecordParseException(String errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}
}
