/*
 * Wraps one GET request, sent through OkHttp with a TOKEN header, and reports its outcome on
 * OkHttp's callback thread. The listener, if one is set, gets the result, posted to the given
 * looper when there is one. The dispatcher passed to execute is then told the scene has finished.
 * execute must run before any callback, because both outcome paths call the dispatcher field it
 * sets.
 */
package net.bravotix;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import glass.GlassLog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpScene implements Callback {
	String url;
	String token;
	Listener listener;
	SceneQueue.SceneCallback dispatcher;
	Call call = null;
	Looper looper;
	/**
	 * Holds the text of a 200 response and is passed to both listener callbacks; it stays null if
	 * nothing was read.
	 */
	String body;

	public interface Listener {
		public void onSuccess(HttpScene scene, String body);

		public void onFailure(HttpScene scene, String body);
	}

	public HttpScene(String url, String token, Looper looper) {
		this.url = url;
		this.token = token;
		this.looper = looper;
	}

	@Override
	public void onResponse(Call call, Response response) throws IOException {
		if (response == null) {
			GlassLog.warn("HttpScene", "no response");
			// A null response still goes through onFailure, so the listener and the dispatcher are
			// both notified.
			onFailure(call, null);
			return;
		}
		// Only an exact 200 counts as success; 204 or 301 take the failure path. The response is
		// closed first to release its connection.
		if (response.code() != 200) {
			GlassLog.warn("HttpScene", "http status: " + response.code());
			response.close();
			onFailure(call, null);
			return;
		}
		boolean failed = false;
		try {
			body = response.body().string();
		} catch (IOException e) {
			failed = true;
			GlassLog.warn("HttpScene", "JSONException while get response, "
					+ e.getMessage());
		}

		response.close();
		if (!failed) {
			deliverSuccess();
		} else {
			onFailure(call, null);
		}

	}

	/**
	 * With no looper, the listener runs directly on the OkHttp thread that delivered the response.
	 */
	void runOnLooper(Runnable r) {
		if (looper != null) {
			new Handler(looper).post(r);
		} else {
			r.run();
		}
	}

	@Override
	public void onFailure(Call call, IOException e) {
		if (listener != null) {
			runOnLooper(new Runnable() {
				@Override
				public void run() {
					listener.onFailure(HttpScene.this, body);
				}
			});
		}
		// The dispatcher is notified even when no listener is set, and this can happen before a
		// posted listener callback has run.
		dispatcher.onScene(this, listener);
	}

	public void cancel(){
		// Cancelling before execute has created a call only logs a warning.
		if(call==null){
			GlassLog.warn("HttpScene", "want to cancel HttpScene, but mThisCall is null");
		}else{
			call.cancel();
		}
	}
	
	public void execute(OkHttpClient client, SceneQueue.SceneCallback dispatcher) {
		this.dispatcher = dispatcher;
		Request request = new Request.Builder().url(url).
				header("Cache-Control", "no-cache").header("TOKEN", token).build();
		call = client.newCall(request);
		// enqueue returns at once; this object later receives onResponse or onFailure.
		call.enqueue(this);
	}

	void deliverSuccess() {
		if (listener != null) {
			runOnLooper(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(HttpScene.this, body);
				}
			});
		}
		dispatcher.onScene(this, listener);
	}

	public void setListener(Listener l) {
		listener = l;
	}
}
