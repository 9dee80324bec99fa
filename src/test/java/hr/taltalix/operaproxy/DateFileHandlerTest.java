/*
 * Checks that DateFileHandler writes FINE records and exception records into today's file in
 * LogFormatter's CRLF layout. It also checks that the constructor deletes a matching file 61 days
 * old and keeps one 59 days old under a 60-day limit.
 */
package hr.taltalix.operaproxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

public class DateFileHandlerTest {

	private static String daysAgo(int days) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	@Test
	public void writesFineRecordsToTodaysFileAndDeletesOldFiles() throws Exception {
		File old = new File("dfh-" + daysAgo(61) + ".log");
		File recent = new File("dfh-" + daysAgo(59) + ".log");
		// The files must exist before the handler is built, because pruning runs when its first
		// file opens.
		old.createNewFile();
		recent.createNewFile();

		DateFileHandler handler = new DateFileHandler("dfh-%d.log", 60);
		handler.setFormatter(new LogFormatter());
		Logger logger = Logger.getLogger("test.datefilehandler");
		// Without parent handlers the records stay off the console, and level ALL lets FINE
		// through, which the default INFO level would drop.
		logger.setUseParentHandlers(false);
		logger.setLevel(Level.ALL);
		logger.addHandler(handler);
		logger.fine("zahtjev \u010dekanje");
		logger.log(Level.WARNING, "pad", new IllegalStateException("uzrok"));
		handler.close();

		String text = new String(Files.readAllBytes(new File("dfh-" + daysAgo(0) + ".log").toPath()), "UTF-8");
		assertTrue(text, text.contains(" FINE zahtjev \u010dekanje\r\n"));
		assertTrue(text, text.contains(" WARNING pad\r\njava.lang.IllegalStateException: uzrok\r\n"));
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}
}
