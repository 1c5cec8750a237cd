/*
 * Single callback that receives the exception that ended a request.
 */
package app.callback;

/**
 * Told when a request fails.
 */
public interface ErrorListener {
	void onError(Exception e);
}
