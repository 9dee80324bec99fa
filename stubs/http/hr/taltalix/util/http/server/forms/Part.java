/*
 * Stand-in for the maker's HTTP library hr.taltalix.util.http.server.forms, which can't be had:
 * a small working replacement with only what the operaproxy handlers call.
 */
package hr.taltalix.util.http.server.forms;

/**
 * One part of a multipart/form-data body.
 */
public class Part {
	private final String name;
	private final boolean file;

	public Part(String name, boolean file) {
		this.name = name;
		this.file = file;
	}

	public String getName() {
		return name;
	}

	public boolean isFile() {
		return file;
	}
}
