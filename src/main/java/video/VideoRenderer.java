/*
 * Wraps a native player handle where zero means none: onSurfaceCreated creates it, pause releases
 * it, and every other call skips native work while it is zero. The live flag and the frame ratio
 * are remembered, so they are applied again when a new player and surface appear.
 */
package video;

import android.opengl.GLSurfaceView;

import com.zenvevio.glass.lqplayer.LQPlayer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the live stream the LQPlayer server receives. All calls run on the GL thread; the native
 * player is created with the surface and released on pause, when the GL context goes away.
 */
public class VideoRenderer implements GLSurfaceView.Renderer {
    private long player;
    private int width;
    private int height;
    /**
     * -1 means no ratio has been set, so a new player keeps its own default.
     */
    private int frameRatio = -1;
    private boolean live;

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (player == 0) {
            player = LQPlayer.Create();
            if (frameRatio >= 0) {
                LQPlayer.SetFrameRatio(player, frameRatio);
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        LQPlayer.SizeChanged(player, width, height);
        // While live, playback restarts at the new size whenever the surface changes.
        if (live) {
            LQPlayer.StartLive(player, width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (player != 0) {
            LQPlayer.DrawFrame(player);
        }
    }

    public void start() {
        live = true;
        if (player != 0) {
            LQPlayer.StartLive(player, width, height);
        }
    }

    public void stop() {
        live = false;
        if (player != 0) {
            LQPlayer.StopLive(player);
        }
    }

    public void pause() {
        if (player != 0) {
            LQPlayer.Release(player);
            // Resetting to 0 lets the next onSurfaceCreated build a fresh player.
            player = 0;
        }
    }

    public void setFrameRatio(int frameRatio) {
        this.frameRatio = frameRatio;
        if (player != 0) {
            LQPlayer.SetFrameRatio(player, frameRatio);
        }
    }
}
