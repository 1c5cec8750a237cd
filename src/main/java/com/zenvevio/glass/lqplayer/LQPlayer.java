/*
 * Exposes a native player, streaming server and stream publisher as static JNI methods, with
 * server events reported back through OnLiveStatusListener. Create returns a long handle that
 * SizeChanged, SetFrameRatio, DrawFrame, StartLive, StopLive and Release take as their first
 * argument.
 */
package com.zenvevio.glass.lqplayer;

public final class LQPlayer {
    public interface OnLiveStatusListener {
		void onReceiveStream(long id, String app, String name);

		void onCloseStream(long id, String app, String name);

		void onRtmpClientConnected(String url);

		void onRtmpClientError(int type, int error, String url);
	}

	private static native void Init();
	
	static {
		// Both libraries must load before Init and LQVideoEncoder.Init run, because those native
		// methods are resolved from them.
		System.loadLibrary("olog");
		System.loadLibrary("LQPlayer");
		Init();
		LQVideoEncoder.Init();
	}
	
	public static native long Create();	
	public static native void SizeChanged(long ptr, int width, int height);
	public static native void SetFrameRatio(long ptr, int ratio);
	public static native void Release(long ptr);
	public static native void DrawFrame(long ptr);
	public static native int StartServer(int port, OnLiveStatusListener listener);
	public static native int PublishStream(int w, int h, int fps, String url, int bitrate, String appname, String appkey);
	public static native boolean StartLive(long ptr, int w, int h);
	public static native int StopServer();
	public static native boolean IsServerStarted();
	public static native boolean StopLive(long ptr);
}
