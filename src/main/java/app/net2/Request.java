/*
 * Defines the fluent contract of a request: setters return the request for chaining, while getters
 * expose URL, method, body, content type, charset, timeouts, retries and flags, plus handler and
 * parser lookups.
 */
package app.net2;

import app.callback.ErrorListener;
import app.http.ContentType;
import app.http.HttpMethod;
import app.response.ResponseParser;

public interface Request {
	int getConnectTimeout();

	int getReadTimeout();

	Request setReadTimeout(int readTimeout);

	Request setConnectTimeout(int timeout);

	String getCharset();

	Request setUrl(String url);

	Request setFlags(int flags);

	byte[] getContent();

	ContentType getContentType();

	HttpMethod getMethod();

	int getFlags();

	Request setContentType(ContentType contentType);

	Request setRetries(int retries);

	int getRetries();

	Request setCharset(String charset);

	String getUrl();

	ErrorListener getResponseHandler();

	ResponseParser getResponseParser();

	Request setMethod(HttpMethod method);
}
