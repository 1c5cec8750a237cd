/*
 * Shares a request's text, pictures and videos through the shared QQ share helper, logging in
 * first when no QQ session exists. startShare stores the request and registers on the event bus.
 * Sharing then runs either at once or from the login callback. Videos need a thumbnail file, which
 * is reused from the cache directory or generated from the video.
 */
package app.share2;

import android.annotation.SuppressLint;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

import glass.storage.GlassMediaItem;

import rx.Observable;
import rx.schedulers.Schedulers;

import app.glass.core.GlassSdk;

import app.model.QzoneShareErrorEvent;
import app.model.QzoneShareStartEvent;
import app.model.QzoneShareRequest;

import app.share.ShareCore;

import app.storage.StoragePaths;

import app.util.BitmapUtils;

import log.Logger;

import qq.QqLoginCallback;
import qq.QqLoginRequest;

import app.eventbus.EventBus;
import app.eventbus.Subscribe;

/**
 * startShare registers this object. Cancel, error and both Qzone events all end by calling
 * unregister(); a login it asked for shares the request first.
 */
public class QqShareSession {
  /**
   * Set by startShare before any sharing or login, and read later by ShareListener when the login
   * succeeds.
   */
  private QzoneShareRequest shareRequest;

  /**
   * Login callback handed to the QQ login request; as an inner class it reaches the session's
   * request and unregister().
   */
  private class ShareListener extends QqLoginCallback {
    private ShareListener() {
    }

    @Override
    public void onCancel() {
      unregister();
    }

    @Override
    public void onFailure() {
      unregister();
    }

    @Override
    public void onLoginSuccess(String openId, String accessToken) {
      // Pictures are shared before videos, the same order startShare uses.
      shareImages(shareRequest.text, shareRequest.picPaths);
      shareVideos(shareRequest.text, shareRequest.videoPaths);
    }
  }

  /**
   * Each picture is shared with its own call. A null list is skipped; an empty one only logs a count
   * of 0.
   */
  private void shareImages(String name, List<String> picPaths) {
    if (picPaths != null) {
      Logger.logFormat("QQShareSession", "share pictures, count: %d", picPaths.size());
      for (String picPath : picPaths) {
        ShareCore.getInstance().getQqShareHelper().shareImage(picPath, name, false, "");
      }
    }
  }

  @SuppressLint({"CheckResult"})
  private void shareVideos(String name, List<String> videos) {
    // Unlike shareImages, an empty list is skipped without logging.
    if (videos != null && videos.size() != 0) {
      Logger.logFormat("QQShareSession", "share videos, count: %d", videos.size());
      for (String video : videos) {
        // Paths with no entry in the glass media storage are skipped.
        GlassMediaItem item = GlassSdk.getMediaStorage().getByRawPath(video);
        if (item != null) {
          // The thumbnail name comes from the media item id, so an item with id 42 maps to
          // volatileCacheDir followed by _video_thumb42, and later shares of that item reuse the
          // file.
          String thumbPath = StoragePaths.volatileCacheDir + "_video_thumb" + item.getId();
          if (new File(thumbPath).exists()) {
            ShareCore.getInstance().getQqShareHelper().shareVideo(thumbPath, video, name, "");
          } else {
            // just() receives the already computed result of saveJpeg, so the thumbnail is created
            // and written on the calling thread; observeOn only moves onThumbnailReady onto the io
            // scheduler.
            Observable.just(BitmapUtils.saveJpeg(ThumbnailUtils.createVideoThumbnail(video, MediaStore.Images.Thumbnails.MINI_KIND), new File(thumbPath))).observeOn(Schedulers.io()).subscribe(ready -> QqShareSession.onThumbnailReady(thumbPath, video, name, ready));
          }
        }
      }
    }
  }
  
  private static void onThumbnailReady(String thumbPath, String video, String name, Boolean ready) {
    // The video is shared only when the thumbnail was written.
    if (ready) {
      ShareCore.getInstance().getQqShareHelper().shareVideo(thumbPath, video, name, null);
    }
  }

  private void unregister() {
    Logger.log("QQShareSession", "on share finished");
    EventBus.getDefault().unregister(this);
  }

  public void startShare(QzoneShareRequest shareRequest) {
    Logger.log("QQShareSession", "start qq share");
    EventBus.getDefault().register(this);
    this.shareRequest = shareRequest;
    // A logged-in user shares at once. Otherwise, when QQ is installed, a login is requested; a
    // successful one shares, the other outcomes unregister.
    if (ShareCore.getQqHelper().isLoggedIn()) {
      shareImages(shareRequest.text, shareRequest.picPaths);
      shareVideos(shareRequest.text, shareRequest.videoPaths);
    } else if (ShareCore.getQqHelper().isInstalled()) {
      QqLoginRequest request = new QqLoginRequest(shareRequest.activity, true, new ShareListener());
      EventBus.getDefault().post(request);
    } else {
      return;
    }
  }

  /**
   * Both Qzone handlers run on the main thread, so unregister() is called there.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onQzoneShareError(QzoneShareErrorEvent event) {
    unregister();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onQzoneShareStart(QzoneShareStartEvent event) {
    unregister();
  }
}
