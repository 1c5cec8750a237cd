/*
 * Turns a Request into one HttpURLConnection exchange and returns the status code with the body
 * decoded in the request's charset. The exchange is repeated on IOException up to the request's
 * retry count. When every attempt fails, the request's handler is told and a status of -1 comes
 * back.
 */
package app.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.net2.Request;
import app.response.ResponseParser;

/**
 * Sends a built request over HTTP, trying again up to its retry count.
 */
public class ServiceClientFactory {
	public ResponseParser execute(Request request) {
		IOException error = null;
		// A retry count of 2 gives three attempts, and a negative count still gives one attempt
		// through Math.max.
		for (int attempt = 0; attempt <= Math.max(request.getRetries(), 0); attempt++) {
			try {
				return send(request);
			} catch (IOException e) {
				// Only the last failure is kept, and it is the one reported.
				error = e;
			}
		}
		if (request.getResponseHandler() != null) {
			request.getResponseHandler().onError(error);
		}
		// Status -1 with a null body marks that no response was received at all.
		return new ResponseParser(-1, null);
	}

	private ResponseParser send(Request request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
		InputStream in = null;
		try {
			// Negative timeouts keep the connection's own defaults, while zero is passed through.
			if (request.getConnectTimeout() >= 0) {
				connection.setConnectTimeout(request.getConnectTimeout());
			}
			if (request.getReadTimeout() >= 0) {
				connection.setReadTimeout(request.getReadTimeout());
			}
			connection.setRequestMethod(request.getMethod().name().toUpperCase());
			if (request.getContentType() != null) {
				connection.setRequestProperty("Content-Type", request.getContentType().getMimeType() + "; charset=" + request.getCharset());
			}
			if (request.getContent() != null) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(request.getContent());
				out.close();
			}
			int code = connection.getResponseCode();
			in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; in != null && (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			// HTTP error statuses return normally with their code, so they are never retried; only
			// an IOException leads to another attempt.
			return new ResponseParser(code, body.toString(request.getCharset()));
		} finally {
			if (in != null) {
				in.close();
			}
			// The stream is closed and the connection disconnected on every path, including a
			// failed attempt before the next retry.
			connection.disconnect();
		}
	}
}
