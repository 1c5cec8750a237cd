/*
 * A single-video player. setup tears down any previous playback, adds a new TextureView at the
 * back of the container, and starts asynchronous preparation with the active flag already set, so
 * the video plays once prepared. The Surface arrives separately through the SurfaceTextureListener
 * callbacks and is attached whenever both it and the MediaPlayer exist. play and pause record the
 * wanted state in active even before preparation, and the prepared callback honours it. Progress
 * is polled on the main looper every 200 ms while playing, and release undoes everything setup
 * built.
 */
package media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;

import log.Logger;

/**
 * Plays one video file with MediaPlayer onto a TextureView that it centres in the given container,
 * and reports to a PlayerListener on the main thread.
 */
public class VideoPlayer implements TextureView.SurfaceTextureListener {

    public interface PlayerListener {
        void onStart();

        void onPause();

        void onStop();

        void onCompleted();

        void onSeekReady();

        void onProgress(int at, int duration);
    }

    private final Context context;
    private final ImageView.ScaleType scaleType;
    /**
     * Tied to the main looper, so onProgress always runs on the main thread whichever thread
     * triggered the poll.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private TextureView textureView;
    private Surface surface;
    private PlayerListener listener;
    /**
     * True only between the prepared callback and release; every MediaPlayer query is gated on it
     * because querying an unprepared player is an illegal state.
     */
    private boolean prepared;
    /** Playback is wanted: started and neither paused nor finished. */
    private boolean active;

    /**
     * Reports once per run and reschedules itself only while playing, so after a pause or
     * completion the chain stops after one last report.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && prepared) {
                listener.onProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                if (mediaPlayer.isPlaying()) {
                    handler.postDelayed(this, 200);
                }
            }
        }
    };

    public VideoPlayer(Context context, ImageView.ScaleType scaleType) {
        this.context = context;
        this.scaleType = scaleType;
    }

    /**
     * Starts playing as soon as the file is prepared.
     */
    public void setup(ViewGroup container, String path, PlayerListener listener, boolean loop) {
        // Also sends onStop to the previous listener if a player was running, before the new
        // listener replaces it.
        release();
        this.listener = listener;
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Index 0 puts the video behind any overlay children of the container, such as play
        // controls.
        container.addView(textureView, 0, params);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setLooping(loop);
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            listener.onSeekReady();
            // A pause() that arrived during preparation cleared active, so the video stays paused
            // on its first frame with one progress report.
            if (active) {
                play();
            } else {
                progressTask.run();
            }
        });
        // The texture view is sized once the real video size is known.
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> fitVideo(container, width, height));
        mediaPlayer.setOnCompletionListener(mp -> {
            // Cleared before reporting, so isActive is already false when onCompleted runs, and
            // the final progress report shows the end position.
            active = false;
            progressTask.run();
            listener.onCompleted();
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Logger.error("VideoPlayer", "play %s failed: %d, %d", path, what, extra);
            active = false;
            listener.onStop();
            // Returning true marks the error as handled, so MediaPlayer does not follow it with
            // the completion callback.
            return true;
        });
        try {
            mediaPlayer.setDataSource(path);
            // Set before prepareAsync so the prepared callback starts playback; on a failed
            // setDataSource it stays false and the prepared callback never comes.
            active = true;
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Logger.error("VideoPlayer", "open %s failed: %s", path, e.getMessage());
            listener.onStop();
        }
    }

    private void fitVideo(ViewGroup container, int width, int height) {
        // Ignores zero sizes, which arrive for audio-only files or before the container has been
        // laid out.
        if (width <= 0 || height <= 0 || container.getWidth() <= 0) {
            return;
        }
        // Takes the smaller ratio so the whole frame fits with its aspect ratio kept; a 1920x1080
        // video in a 1080x1920 container gives min(0.5625, 1.78) = 0.5625, that is 1080x607.
        float scale = Math.min(container.getWidth() / (float) width, container.getHeight() / (float) height);
        if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            // CENTER_INSIDE never enlarges: a 640x360 video in the same container would scale by
            // 1.69 but is capped at 1 and stays 640x360.
            scale = Math.min(scale, 1f);
        }
        ViewGroup.LayoutParams params = textureView.getLayoutParams();
        params.width = (int) (width * scale);
        params.height = (int) (height * scale);
        textureView.setLayoutParams(params);
    }

    public void play() {
        // Recorded even when the player is not yet prepared, so the prepared callback starts
        // playback later.
        active = true;
        if (mediaPlayer != null && prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            listener.onStart();
            // Removing the pending poll first keeps only one progress chain running after repeated
            // play calls.
            handler.removeCallbacks(progressTask);
            progressTask.run();
        }
    }

    public void pause() {
        // Clearing active even before preparation keeps the prepared callback from auto-starting.
        active = false;
        if (mediaPlayer != null && prepared && mediaPlayer.isPlaying()) {
            // The progress chain stops by itself, since its next run sees the player is no longer
            // playing.
            mediaPlayer.pause();
            listener.onPause();
        }
    }

    public boolean canPause() {
        return isPlaying();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
    }

    public boolean isActive() {
        return active;
    }

    public void seekTo(int millis) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(millis);
        }
    }

    public int getDuration() {
        return mediaPlayer != null && prepared ? mediaPlayer.getDuration() : 0;
    }

    public void release() {
        // Stops the progress chain first so no poll touches the player after it is released.
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            // onStop fires only when a player existed, so releasing an idle instance reports
            // nothing.
            listener.onStop();
        }
        if (textureView != null && textureView.getParent() != null) {
            ((ViewGroup) textureView.getParent()).removeView(textureView);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Both flags are reset so that a later setup starts from a clean state.
        prepared = false;
        active = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // The view may report its texture before or after setup finishes creating the player;
        // attaching here covers the case where the player already exists.
        surface = new Surface(texture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        surface.release();
        surface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself, after the Surface
        // built on it has been released above.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
