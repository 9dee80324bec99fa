/*
 * Stand-in for the maker's HTTP library hr.taltalix.util.http.server.forms, which can't be had:
 * a small working replacement with only what the operaproxy handlers call.
 */
package hr.taltalix.util.http.server.forms;

/**
 * A form field and its value.
 */
public class ParamPart extends Part {
	private final String value;

	public ParamPart(String name, String value) {
		super(name, false);
		this.value = value;
	}

	public String getStringValue() {
		return value;
	}
}
