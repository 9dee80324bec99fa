/*
 * Represents the LinkAlive answer, whose ID is the constant LinkAlive rather than a workstation
 * and sequence pair.
 */
package hr.taltalix.operaproxy.xml;

/**
 * Odgovor na LinkDescription i LinkStart
 */
public class LinkAliveResponse extends Response {

	@Override
	public String getResponseType() {
		return "LinkAlive";
	}

	@Override
	public String getResponseID() {
		return "LinkAlive";
	}
}
