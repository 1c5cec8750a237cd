/*
 * Immutable holder for one advertisement record's length, type and raw bytes.
 */
package com.zenvevio.glass.ble.model.adrecord;

/**
 * One record of an advertisement: its length, its type and its data bytes.
 */
public class AdRecord {
    private final int length;
    private final int type;
    private final byte[] data;

    public AdRecord(int length, int type, byte[] data) {
        this.length = length;
        this.type = type;
        this.data = data;
    }

    /**
     * Returns the stored array itself, so changes the caller makes also show in this record.
     */
    public byte[] getData() {
        return data;
    }
}
