/*
 * An immutable pair of counts fixed in the constructor; for example, new MediaCountEvent(3, 1)
 * means three photos and one video.
 */
package events;

/**
 * Number of photos and videos waiting on the glasses.
 */
public class MediaCountEvent {
    public final int imageCount;
    public final int videoCount;

    public MediaCountEvent(int imageCount, int videoCount) {
        this.imageCount = imageCount;
        this.videoCount = videoCount;
    }
}
