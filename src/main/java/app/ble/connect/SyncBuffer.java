/*
 * Joins SyncData segments into one fixed-size byte array, then puts that array into the first
 * segment's SyncData object and returns it.
 */
package app.ble.connect;

import com.zenvevio.glass.sdk.framework.SyncData;

public class SyncBuffer {
    private final byte[] buffer;
    private final SyncData syncData;
    private final int capacity;
    private int offset = 0;

    public SyncBuffer(int capacity, SyncData firstSegment) {
        this.capacity = capacity;
        this.syncData = firstSegment;
        this.buffer = new byte[capacity];
        append(firstSegment);
    }

    public boolean append(SyncData data) {
        byte[] bytes = data.getData();
        // A segment that would overflow is refused and nothing is copied: capacity 10, offset 8, 3
        // bytes returns false.
        if (offset + bytes.length > capacity) return false;
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);
        offset += bytes.length;
        return true;
    }

    public SyncData build() {
        syncData.setData(buffer);
        return syncData;
    }

    public boolean isFull() {
        return offset == capacity;
    }
}
