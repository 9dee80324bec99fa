/*
 * Writes log records to a file in the working directory whose name is the pattern with %d replaced
 * by the current yyyy-MM-dd date, and switches to a new file when the date changes. The
 * constructor opens today's file. publish compares the date of each record's moment with
 * currentDate and reopens through openFile when they differ. openFile also deletes files of the
 * same pattern whose date is more than maxDays old. Each record is flushed at once.
 */
package hr.taltalix.operaproxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Log u datoteku ciji naziv nosi datum (%d u uzorku); svaki dan nova datoteka,
 * datoteke uzorka starije od maxDays dana se brisu
 */
public class DateFileHandler extends StreamHandler {
	private final String pattern;
	private final int maxDays;
	private String currentDate = null;

	public DateFileHandler(String pattern, Integer maxDays) throws IOException {
		this.pattern = pattern;
		this.maxDays = maxDays;
		setLevel(Level.ALL);
		setEncoding(System.getProperty(getClass().getName() + ".encoding"));
		openFile(dateOf(System.currentTimeMillis()));
	}

	private static String dateOf(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
	}

	private void openFile(String date) throws FileNotFoundException {
		currentDate = date;
		// Append mode keeps earlier records when the handler is recreated on the same day, and
		// StreamHandler.setOutputStream flushes and closes the previous file first.
		setOutputStream(new FileOutputStream(pattern.replace("%d", date), true));
		deleteOldFiles();
	}

	private void deleteOldFiles() {
		// The pattern must contain %d, because indexOf would otherwise return -1 and substring
		// would throw.
		int dateOff = pattern.indexOf("%d");
		String prefix = pattern.substring(0, dateOff);
		String suffix = pattern.substring(dateOff + 2);
		String oldest = dateOf(System.currentTimeMillis() - maxDays * 86400000L);
		File[] files = new File(".").listFiles();
		if (files == null) return;
		for (File file : files) {
			String name = file.getName();
			// A matching name is 8 characters longer than the pattern because the 2-character %d
			// becomes a 10-character date, so for dfh-%d.log (10 characters) only 18-character
			// names qualify.
			if (name.startsWith(prefix) && name.endsWith(suffix) && name.length() == pattern.length() + 8) {
				String date = name.substring(dateOff, dateOff + 10);
				// yyyy-MM-dd strings sort like dates, so the strict comparison deletes files dated
				// before the cutoff and keeps one dated exactly maxDays ago.
				if (date.matches("\\d{4}-\\d{2}-\\d{2}") && date.compareTo(oldest) < 0) file.delete();
			}
		}
	}

	@Override
	public synchronized void publish(LogRecord record) {
		String date = dateOf(System.currentTimeMillis());
		if (!date.equals(currentDate)) {
			try {
				openFile(date);
			} catch (FileNotFoundException e) {
				reportError(e.getMessage(), e, 0);
			}
		}
		super.publish(record);
		// Flushing each record keeps the file current for anything reading it while the handler
		// stays open.
		flush();
	}
}
