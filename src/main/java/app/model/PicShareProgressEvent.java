/*
 * Event carrying share progress as current of total, and whether the share has finished.
 */
package app.model;

public class PicShareProgressEvent {
    public int current;
    public int total;
    public boolean finished;

    /**
     * Any current and total are accepted; nothing here checks that current <= total.
     */
    public PicShareProgressEvent(int current, int total, boolean finished) {
        this.current = current;
        this.total = total;
        this.finished = finished;
    }
}
