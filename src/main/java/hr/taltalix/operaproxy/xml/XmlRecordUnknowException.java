/*
 * Thrown for a document whose root matches no known record type, with its error code.
 */
package hr.taltalix.operaproxy.xml;

public class XmlRecordUnknowException extends XmlRecordException {

	public XmlRecordUnknowException(String errorCode, String message) {
		super(errorCode, message);
	}
}
