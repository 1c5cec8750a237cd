/*
 * Presets a POST request with JSON content type for a URL; setJsonBody turns a JSONObject's text
 * into the body bytes.
 */
package app.net2;

import app.http.ContentType;
import app.http.HttpMethod;

import org.json.JSONObject;

public class JsonRequest extends BaseRequest {
	public JsonRequest(String url) {
		setUrl(url);
		setMethod(HttpMethod.Post);
		setContentType(ContentType.TYPE_JSON);
	}

	public JsonRequest setJsonBody(JSONObject json) {
		return (JsonRequest)setContent(json.toString().getBytes());
	}
}
