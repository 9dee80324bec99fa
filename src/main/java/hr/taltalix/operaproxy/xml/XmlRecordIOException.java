/*
 * Marks an XML record failure caused by I/O and carries its error code.
 */
package hr.taltalix.operaproxy.xml;

public class XmlRecordIOException extends XmlRecordException {

	public XmlRecordIOException(String errorCode, String message, Throwable cause) {
		super(errorCode, message, cause);
	}
}
