/*
 * Stand-in for the maker's HTTP library hr.taltalix.util.http.server.forms, which can't be had:
 * a small working replacement; the multipart parsing is commons-fileupload's.
 */
package hr.taltalix.util.http.server.forms;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;

/**
 * Reads the parts of a multipart/form-data body one by one.
 */
public class HttpFormParser {
	private final FileItemIterator items;

	public HttpFormParser(final String contentType, final InputStream body) throws IOException {
		RequestContext context = new RequestContext() {
			public String getCharacterEncoding() {
				return "UTF-8";
			}

			public int getContentLength() {
				return -1;
			}

			public String getContentType() {
				return contentType;
			}

			public InputStream getInputStream() {
				return body;
			}
		};
		try {
			items = new FileUpload().getItemIterator(context);
		} catch (FileUploadException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/** the next part, or null after the last */
	public Part readNextPart() throws IOException {
		try {
			if (!items.hasNext()) return null;
			FileItemStream item = items.next();
			if (!item.isFormField()) return new Part(item.getFieldName(), true);
			return new ParamPart(item.getFieldName(), Streams.asString(item.openStream(), "UTF-8"));
		} catch (FileUploadException e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
