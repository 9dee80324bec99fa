/*
 * Checks that TcpComm.unescapeXML turns hex and decimal character references into characters,
 * while named entities like &amp; and &nbsp; each become a dot.
 */
package hr.taltalix.operaproxy.xmlpos;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TcpCommTest {

	@Test
	public void numericReferencesAreDecodedAndNamedEntitiesBecomeDots() {
		assertEquals("<PostListItem LastName=\"Kova\u010di\u0107\" Note=\"A.B.\"/>",
				TcpComm.unescapeXML("<PostListItem LastName=\"Kova&#x10d;i&#263;\" Note=\"&#65;&amp;B&nbsp;\"/>"));
	}
}
