/*
 * Holds the settings of an outgoing request in plain fields behind a fluent interface. Each setter
 * stores its value and returns the same object, so calls chain, and build ends the chain without
 * copying. Subclasses preset their defaults, and parsing is handed to the shared ServiceFactory.
 */
package app.net2;

import app.callback.ErrorListener;
import app.http.ContentType;
import app.http.HttpMethod;
import app.response.ResponseParser;
import app.service.ServiceFactory;

public abstract class BaseRequest implements Request {
	private static final String TAG = Request.class.getSimpleName();
	private String url;
	/**
	 * A value of -1 marks timeouts, retries and flags as not set; nothing in this class replaces
	 * it with a default.
	 */
	private int connectTimeout = -1, readTimeout = -1;
	private int retries = -1;
	private ContentType contentType;
	private byte[] content;
	private HttpMethod method;
	private int flags = -1;
	/**
	 * Only field with a real default; changing it does not re-encode content bytes already stored.
	 */
	private String charset = "UTF-8";

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public Request setReadTimeout(int timeout) {
		this.readTimeout = timeout;
		return this;
	}

	public Request setConnectTimeout(int timeout) {
		this.connectTimeout = timeout;
		return this;
	}

	public String getCharset() {
		return charset;
	}

	public Request setUrl(String url) {
		this.url = url;
		return this;
	}

	public Request setFlags(int flags) {
		this.flags = flags;
		return this;
	}

	public byte[] getContent() {
		return content;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public HttpMethod getMethod() {
		return method;
	}

	@Override
	public int getFlags() {
		return flags;
	}

	public Request setContentType(ContentType contentType) {
		this.contentType = contentType;
		return this;
	}

	public Request setRetries(int retries) {
		this.retries = retries;
		return this;
	}

	public int getRetries() {
		return retries;
	}

	public Request setCharset(String charset) {
		this.charset = charset;
		return this;
	}

	public String getUrl() {
		return url;
	}

	public ErrorListener getResponseHandler() {
		// Returns null unless a subclass overrides it.
		return null;
	}

	public ResponseParser getResponseParser() {
		// Asks the ServiceFactory singleton for a parser bound to this request, once per call.
		return ServiceFactory.getInstance().newRequest(this);
	}

	public Request setMethod(HttpMethod method) {
		this.method = method;
		return this;
	}

	public Request build() {
		return this;
	}

	public Request setContent(byte[] content) {
		this.content = content;
		return this;
	}
}
