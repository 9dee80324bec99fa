/*
 * Formats each record as one line holding the timestamp, level and message, ending in CRLF,
 * followed by the thrown exception's stack trace with its line endings converted to CRLF.
 */
package hr.taltalix.operaproxy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Jedan redak po zapisu: datum i vrijeme, razina, poruka; redovi zavrsavaju s \r\n
 */
public class LogFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		String s = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS").format(new Date(record.getMillis()))
				+ " " + record.getLevel() + " " + formatMessage(record) + "\r\n";
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			// The optional \r avoids doubling, so a\r\nb\n becomes a\r\nb\r\n.
			s += sw.toString().replaceAll("\r?\n", "\r\n");
		}
		return s;
	}
}
