/*
 * Content types, each mapped to its MIME string.
 */
package app.http;

public enum ContentType {
	TYPE_JSON("application/json");

	private final String mimeType;

	ContentType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMimeType() {
		return mimeType;
	}
}
