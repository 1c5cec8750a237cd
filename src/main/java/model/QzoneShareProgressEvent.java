/*
 * A mutable progress value; current counts against total, and finished marks the end of the share.
 */
package model;

/**
 * Slices of a QZone video share (video and cover) sent so far.
 */
public class QzoneShareProgressEvent {
    public int current;
    public int total;
    public boolean finished;

    public QzoneShareProgressEvent(int current, int total, boolean finished) {
        this.current = current;
        this.total = total;
        this.finished = finished;
    }
}
