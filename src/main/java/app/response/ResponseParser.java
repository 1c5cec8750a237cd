/*
 * Immutable holder that pairs a request's status code with its body text.
 */
package app.response;

/**
 * The answer to a request: its HTTP status and body (code -1 and no body when it failed).
 */
public class ResponseParser {
	/**
	 * Both fields are final, so an instance never changes after construction.
	 */
	private final int code;
	private final String body;

	public ResponseParser(int code, String body) {
		this.code = code;
		this.body = body;
	}

	public int getCode() {
		return code;
	}

	public String getBody() {
		return body;
	}
}
