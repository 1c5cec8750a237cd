/*
 * GLSurfaceView that draws through a VideoRenderer on an OpenGL ES 2.0 context and redraws
 * continuously. Playback, pause and frame-ratio calls are posted with queueEvent, so the renderer
 * methods run on the GL thread rather than the caller's thread.
 */
package com.zenvevio.glass.lqplayer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import video.VideoRenderer;

/**
 * An OpenGL based video view.
 */
public final class VideoView extends GLSurfaceView {
	private VideoRenderer renderer;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setUpRenderer();
	}

	private void setUpRenderer() {
		// The client version must be set before setRenderer, which starts the GL thread.
		setEGLContextClientVersion(2);
		renderer = new VideoRenderer();
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	}

	@Override
	public void onPause() {
		// The pause event is queued before super.onPause pauses the render thread.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.pause();
			}
		});
		super.onPause();
	}

	public void startPlayback() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.start();
			}
		});
	}

	public void stopPlayback() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.stop();
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * frameRatio is final so the anonymous Runnable can capture it.
	 */
	public void setFrameRatio(final int frameRatio) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				renderer.setFrameRatio(frameRatio);
			}
		});
		
	}
}
