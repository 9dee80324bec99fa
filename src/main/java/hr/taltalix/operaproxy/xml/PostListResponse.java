package hr.taltalix.operaproxy.xml;

/**
 * Odgovor na PostInquiry: lista gostiju
 */
public class PostListResponse extends Response {

	@Override
	public String getResponseType() {
		return "PostList";
	}
}
