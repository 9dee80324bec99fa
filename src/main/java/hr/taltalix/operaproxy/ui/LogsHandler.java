/*
 * Serves the log viewer. A URI containing "dir" returns a DIR list of log files in the working
 * directory. A URI containing "read" returns a FILE element with up to the requested number of
 * lines from one log, plus the position to resume from. Any other URI returns logs.html. Without
 * fpos the file is tailed, and with fpos reading continues from that point, so a page can poll by
 * sending back the last POS it received. POST is not handled and yields null.
 */
package hr.taltalix.operaproxy.ui;

import hr.taltalix.util.http.server.AbstractHttpHandler;
import hr.taltalix.util.http.server.forms.HttpFormParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class LogsHandler extends AbstractHttpHandler {

	@Override
	protected byte[] createPostResponse(String uri, HttpFormParser parser) throws IOException {
		return null;
	}

	@Override
	protected byte[] prepareResponse(byte[] response) {
		return response;
	}

	@Override
	protected byte[] createResponse(String uri) throws IOException {
		// The "dir" test comes first, so a URI containing both words lists the files.
		if (uri.toLowerCase().indexOf("dir")>=0) {
			return getLogFiles().getBytes();
		} else if (uri.toLowerCase().indexOf("read")>=0) {
			String emptyFile =  "<FILE></FILE>";
			String fileName = null;
			String strFPos = null;
			String strLines = null;
			int lines = 0;
			long fpos = -1;
			
			// Get parameters
			if (parameters != null) {
				fileName = parameters.get("file");
				strFPos = parameters.get("fpos");
				strLines = parameters.get("lines");
				if (fileName==null) return emptyFile.getBytes();
			} else {
				return emptyFile.getBytes();
			}
			
			if (strLines!=null) lines = Integer.parseInt(strLines);
			// A missing or non-positive line count returns the empty FILE element without opening
			// the file.
			if (lines <=0) return emptyFile.getBytes();
			if (strFPos!=null) fpos = Long.parseLong(strFPos);
			
			return getFileLines(fileName, fpos, lines).getBytes();
		} else {
			return createResponseFromFile("logs.html");
		}
	}
	
	/**
	 * Vraca listu logova
	 *
	 * @return Lista loga
	 */
	private String getLogFiles() {
		String newHtml = "<DIR>";
		// Get list of log files
		try {
			File folder = new File(".");
			File[] listOfFiles = folder.listFiles(); 

			Arrays.sort(listOfFiles);

			for (int i = 0; i < listOfFiles.length; i++) {
				if (listOfFiles[i].isFile()) {
					String fname = listOfFiles[i].getName();
					// A kept name contains ".log" after its first character, contains no ".lck",
					// and contains "proxy" or "request". For example, proxy0.log passes and
					// proxy0.log.lck does not.
					if ((fname.indexOf(".log") > 0) && (fname.indexOf(".lck") < 0) && ((fname.indexOf("proxy")>=0) || (fname.indexOf("request")>=0))) {
						newHtml += "<FILE>" + fname + "</FILE>";
					}
				}
			}
		} catch (Exception e) { }
		
		newHtml += "</DIR>";
		return newHtml;
	}

	/**
	 * Vraca odredjeni broj linija loga
	 *
	 * @param fileName Ime loga
	 * @param fpos pozicija u datoteci
	 * @param lines broj linija za dohvat
	 * @return Odredjeni broj linija loga
	 */
	private String getFileLines(String fileName, long fpos, int lines) {
		String newHtml = "<FILE>";
		long flen = 0;
		
		try (RandomAccessFile file = new RandomAccessFile(resolveLogFile(fileName), "r")) {
			
			flen = file.length();
			
			if (fpos==-1) {	
				// For "a\nb\nc\n" and lines=2, the scan stops at position 0 after the third
				// newline from the end (index 1). readLine then drops "a" and the loop returns "b"
				// and "c". An empty file makes seek(-1) throw, which leaves POS at 0.
				fpos = flen - 1;
				file.seek(fpos);
				// the newline before the first of the last N lines is the (N+1)th from the end
				int lineOffset = -1 * lines - 1;
				while (lineOffset < 0 && fpos > 0L) {
		            byte readByte;
					try {
						readByte = file.readByte();
						fpos--;
						file.seek(fpos);
					} catch (IOException e) {
						break;
					}
		            if (readByte == '\n') lineOffset++;
		        } 
				// the reader stands just before that newline: skip it
				if (lineOffset == 0) file.readLine();
			} else {
				file.seek(fpos);
			} 
				
			for (int lastLine = 0; lastLine < lines; lastLine++) {
				String line;
				try {
					line = file.readLine();
					if (line==null) break;
				} catch (IOException e) {
					break;
				}
				newHtml += "<LINE>"+escape(line)+"</LINE>";
			}
			// the next poll goes on from the first line not read
			flen = file.getFilePointer();
		} catch (Exception e) { }
		
		// POS is the file pointer after the last line read. It is the file length if reading
		// failed after the file was opened, and 0 if the file could not be opened.
		newHtml += "<POS>"+flen+"</POS>";
		newHtml += "</FILE>";
		return newHtml;
	}
	
	private static File resolveLogFile(String fileName) throws IOException {
		File base = new File(".").getCanonicalFile();
		// Both paths are canonical, so ".", ".." and symbolic links are resolved before the prefix
		// check. A name such as ../x.log ends outside the working directory and raises
		// FileNotFoundException, which getFileLines turns into an empty FILE element.
		File target = new File(base, fileName).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) throw new FileNotFoundException(fileName);
		return target;
	}
	
	private static String escape(String s){
	    String retVal = s;
	    // Characters that would break the LINE markup are replaced with percent codes; for
	    // example, "<a>" becomes "%3Ca%3E".
	    retVal = retVal.replace("&", "%26");
	    retVal = retVal.replace("<", "%3C");
	    retVal = retVal.replace(">", "%3E");
	    retVal = retVal.replace("\"", "%22");
	    return retVal;
	}

}
