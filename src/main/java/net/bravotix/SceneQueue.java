/*
 * Runs HttpScene requests on one OkHttp client that trusts only the certificates given as Base64
 * text, and groups running scenes by listener so a group can be cancelled together. Public methods
 * only post messages to a dedicated handler thread. MessageHandler then performs every change to
 * the client and to runningScenes on that thread, so the map is only touched there. Finished
 * scenes report back through cb, which posts a removal message to the same thread.
 */
package net.bravotix;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.internal.Util;
import okhttp3.internal.tls.OkHostnameVerifier;

public class SceneQueue {
	OkHttpClient client;
	/**
	 * Keyed by the listener a scene was submitted with; a null listener is a valid HashMap key, so
	 * those scenes share one group.
	 */
	Map<HttpScene.Listener, Set<HttpScene>> runningScenes;
    Handler handler;
	public SceneQueue(String cert) {
		// The client is built before the thread starts, so invalid certificate text makes the
		// constructor throw.
		initClient(cert);
		runningScenes = new HashMap<HttpScene.Listener, Set<HttpScene>>();
		HandlerThread t = new HandlerThread("scenequeuethread");
		t.start();
		handler = new MessageHandler(t.getLooper(),this);
	}

	public interface SceneCallback {
		public void onScene(HttpScene scene, HttpScene.Listener listener);
	}
	/**
	 * Runs on whichever thread the scene finishes on, so it posts the removal rather than touching
	 * runningScenes directly.
	 */
	SceneCallback cb = new SceneCallback(){
		@Override
		public void onScene(HttpScene scene, HttpScene.Listener listener) {
			SceneMessage msg = new SceneMessage();
			msg.scene = scene;
			msg.key = listener;
			handler.sendMessage(handler.obtainMessage(Message.removeScene, msg));
		}
	};
	private static class SceneMessage{
		HttpScene scene;
		HttpScene.Listener key;
	}
	private static class Message{
		public static final int submitScene = 1;
        protected static final int cancelScenes = 2;
        protected static final int cancelAll = 3;
        protected static final int removeScene = 4;
        protected static final int restartClient = 5;
	}
	private static class MessageHandler extends Handler{
		/**
		 * A weak reference keeps pending messages from holding the queue alive; once it is
		 * collected, messages are ignored.
		 */
		WeakReference<SceneQueue> queue;
		public MessageHandler(Looper l,SceneQueue sq) {
			super(l);
			queue = new WeakReference<SceneQueue>(sq);
		}
		@Override
		public void handleMessage(android.os.Message msg) {
			SceneQueue sq = queue.get();
			if(sq == null) return;
			switch(msg.what){
			case Message.submitScene:{
				sq.startScene((SceneMessage)msg.obj);
				break;
			}
			case Message.cancelScenes:{
				sq.cancelScenes((HttpScene.Listener)msg.obj);
				break;
			}
			case Message.removeScene:{
				sq.removeScene((SceneMessage)msg.obj);
				break;
			}
			case Message.cancelAll:{
				sq.cancelAll();
				break;
			}
			case Message.restartClient:{
				sq.restartClient((String)msg.obj);
				break;
			}
			}
		}
	}
	private void shutdownClient() {
		if (client == null)
			return;
		// shutdown stops new work but lets calls already queued on the old executor finish.
		client.dispatcher().executorService().shutdown();
		client = null;
	}

	private void cancelScenes(HttpScene.Listener key) {
		Set<HttpScene> scenes = runningScenes.get(key);
		if (scenes == null) {
			return;
		}
		Iterator<HttpScene> it = scenes.iterator();
		while (it.hasNext()) {
			HttpScene s = it.next();
			s.cancel();
		}
		// The whole group is dropped, so removal messages from the cancelled scenes find no set
		// and do nothing.
		runningScenes.remove(key);
	}

	private void startScene(SceneMessage msg) {
		msg.scene.setListener(msg.key);
		// The scene is enqueued before it is recorded; its completion arrives as a message on this
		// same thread, so the removal is always handled after this add.
		msg.scene.execute(this.client,cb);
		Set<HttpScene> c = runningScenes.get(msg.key);
		if (c == null) {
			c = new HashSet<HttpScene>();
			runningScenes.put(msg.key, c);
		}
		if (c.contains(msg.scene))
			throw new RuntimeException("scene is already in running");
		c.add(msg.scene);
	}

	/**
	 * Only scenes started after this message use the new client.
	 */
	private void restartClient(String cert) {
		shutdownClient();
		initClient(cert);
	}

	private void removeScene(SceneMessage msg) {
		Set<HttpScene> c = runningScenes.get(msg.key);
		if (c != null) {
			// An emptied set stays in the map under its key.
			c.remove(msg.scene);
		}
	}
	private void initClient(String cert){
		byte[] certBytes = Base64.decode(cert, Base64.NO_WRAP);
		// Two threads serve all calls through an unbounded queue; allowCoreThreadTimeOut lets them
		// exit after 60 seconds idle.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), Util.threadFactory("OkHttp Dispatcher", false));
		executor.allowCoreThreadTimeOut(true);
		Dispatcher dispatcher = new Dispatcher(executor);
		// At most two calls run at once against the same host.
		dispatcher.setMaxRequestsPerHost(2);
		OkHttpClient.Builder builder = new OkHttpClient.Builder().dispatcher(dispatcher).connectTimeout(20, TimeUnit.SECONDS)
			.writeTimeout(40, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS).addInterceptor(new LoggingInterceptor());
		builder.hostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String s, SSLSession sslSession) {
				return OkHostnameVerifier.INSTANCE.verify(s, sslSession);
			}
		});

		try {
			// This trust manager replaces the platform trust store, so only server chains leading
			// to the given certificates are accepted.
			X509TrustManager trustManager = createTrustManager(new ByteArrayInputStream(certBytes));

			SSLContext sc = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered.
			sc.init(null, new TrustManager[] { trustManager }, null);
			builder.sslSocketFactory(sc.getSocketFactory());

		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
		client = builder.build();
	}

	private KeyStore loadKeyStore(char[] password) throws GeneralSecurityException {
		try {
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

			// Loading from null creates an empty store, so no stream I/O takes place.
			keyStore.load(null, password);

			return keyStore;
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private X509TrustManager createTrustManager(InputStream in) throws GeneralSecurityException {
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		Collection<? extends Certificate> certificates = certificateFactory.generateCertificates(in);

		if (certificates.isEmpty()) {
			throw new IllegalArgumentException("expected non-empty set of trusted certificates");
		}

		char[] password = "password".toCharArray();
		KeyStore keyStore = loadKeyStore(password);

		// Add the certificate to our keystore
		int index = 0;
		for (Certificate certificate : certificates) {
			// Sequential aliases such as 0, 1 and 2 keep every certificate as a separate entry.
			String certificateAlias = Integer.toString(index++);
			keyStore.setCertificateEntry(certificateAlias, certificate);
		}

		// The key manager factory is initialised with the store, its managers are not used
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, password);

		// Create a TrustManager that trusts the certificate in our key store.
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);

		TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

		// Exactly one X509TrustManager is required, because the cast below depends on it.
		if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
			throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
		}

		return (X509TrustManager) trustManagers[0];
	}

	/**
	 * Callable from any thread; the scene starts later on the handler thread, in submission order.
	 */
	public void submitScene(HttpScene scene, HttpScene.Listener key) {
        SceneMessage msg = new SceneMessage();
        msg.scene=scene;
        msg.key=key;
		handler.sendMessage(handler.obtainMessage(Message.submitScene, msg));
	}

    private void cancelAll(){
        // Cancels every call on the current client; the scenes leave runningScenes only as their
        // failure callbacks post removals.
        client.dispatcher().cancelAll();
    }
    
    public void reconfigure(String cert){
    	// The restart is queued behind earlier messages, so scenes submitted before it start on
    	// the old client.
    	handler.sendMessage(handler.obtainMessage(Message.restartClient, cert));
    }
}
