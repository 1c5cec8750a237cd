/*
 * Request methods; Post is the only constant defined.
 */
package app.http;

public enum HttpMethod {
	Post
}
