/*
 * Holds one link message as a module name plus an ordered map of int, long, String and boolean
 * values, and converts it to and from a compact byte form. A sender fills the map with the put
 * methods, and getRawData() packs it. A receiver sets the received bytes and calls unpack() or
 * restore() to fill the module and map. When raw bytes are set, they take priority over the map
 * for sending. The Parcelable form carries both the packed map and any raw bytes, so a piece of a
 * split message survives crossing a process boundary.
 */
package com.zenvevio.glass.sdk.framework;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One message of the link: a module name and a typed key/value map.
 *
 * On the link it is the bytes of getRawData(): the byte 0x5D, the module (writeUTF), the entry
 * count (short), then per entry the key (writeUTF), a type tag ('I' int, 'J' long, 'S' string,
 * 'Z' boolean) and the value, all in DataOutputStream form. Raw bytes that were set (a received
 * message, or one piece of a split one) are sent as they are; otherwise the map is packed.
 */
public class SyncData implements Parcelable {

    /**
     * Every packed message starts with this byte. unpack() treats bytes that begin differently as
     * not being a whole message.
     */
    private static final int MAGIC = 0x5D;

    private String module;
    /**
     * Insertion order is kept, so pack() writes entries in the order they were put, and unpack()
     * adds them in the order they appear in the bytes.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();
    /**
     * When this is non-null, getRawData() returns it as it is, even if the map changed later.
     * Setting it does not parse it; unpack() has to be called for that.
     */
    private byte[] rawData;

    public SyncData() {
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    /** The routing part of the message, i.e. the module. */
    public String getConfig() {
        return module;
    }

    public void setConfig(String config) {
        this.module = config;
    }

    /** Who sent it, for logs: the module. */
    public String getSource() {
        return module;
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        // Any Number is accepted and narrowed. For example, after putLong("k", 4294967297L),
        // getInt("k") returns 1. A missing key or a non-number value returns defaultValue.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = values.get(key);
        // A key holding a non-String value, such as an int, returns defaultValue rather than a
        // converted string.
        return value instanceof String ? (String) value : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    /** Copies src's value of key, if it has one. */
    public void copyValue(SyncData src, String key) {
        // containsKey is checked rather than get, so a key that is absent in src leaves this
        // object's value untouched.
        if (src.values.containsKey(key)) {
            values.put(key, src.values.get(key));
        }
    }

    public byte[] getRawData() {
        // Nothing is cached: without raw bytes, each call packs the current map again.
        return rawData != null ? rawData : pack();
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public byte[] getData() {
        return getRawData();
    }

    public void setData(byte[] data) {
        setRawData(data);
    }

    public byte[] getSerialDatas() {
        return getRawData();
    }

    public void setSerialDatas(byte[] data) {
        setRawData(data);
    }

    /**
     * Reads the module and the entries out of the raw bytes into this object. Bytes that are not
     * one whole message (a piece of a split one) leave it as it is.
     */
    public void unpack() {
        // With no raw bytes, there is nothing to read and the object is unchanged.
        if (rawData == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rawData));
            if (in.readUnsignedByte() != MAGIC) {
                return;
            }
            String name = in.readUTF();
            // Entries are collected in a local map and only committed at the end. A truncated
            // message, an unknown tag or leftover bytes therefore leave module and values exactly
            // as they were.
            Map<String, Object> read = new LinkedHashMap<>();
            // The entry count is an unsigned short, 0 to 65535. A count of 0 gives a message with
            // a module but no entries.
            for (int count = in.readUnsignedShort(); count > 0; count--) {
                String key = in.readUTF();
                int tag = in.readUnsignedByte();
                if (tag == 'I') {
                    read.put(key, in.readInt());
                } else if (tag == 'J') {
                    read.put(key, in.readLong());
                } else if (tag == 'S') {
                    read.put(key, in.readUTF());
                } else if (tag == 'Z') {
                    read.put(key, in.readBoolean());
                } else {
                    // An unknown tag means the bytes are not a message in this format, so parsing
                    // stops without committing anything.
                    return;
                }
            }
            // Bytes left after the last entry mean this is not exactly one message, so the parsed
            // result is discarded.
            if (in.available() != 0) {
                return;
            }
            module = name;
            // The read entries are merged in with putAll, not swapped in. Keys already present but
            // not in the bytes stay, and keys in both take the value from the bytes.
            values.putAll(read);
        } catch (IOException e) {
            // a piece of a larger message
        }
    }

    public void restore() {
        unpack();
    }

    private byte[] pack() {
        // For module "m" and putInt("a", 7), the output is 14 bytes. That is the magic byte, then
        // 3 bytes for "m", then 2 bytes for the count 1, then 3 bytes for "a", then the tag 'I',
        // then 4 bytes for 7.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeByte(MAGIC);
            // A null module is written as an empty string, so after a round trip the module reads
            // back as "" rather than null.
            out.writeUTF(module == null ? "" : module);
            // Only non-null values are counted, matching the loop below, which skips null values.
            // The count in the header must equal the number of entries written, or unpack() will
            // reject the message.
            int count = 0;
            for (Object value : values.values()) {
                if (value != null) count++;
            }
            out.writeShort(count);
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Object value = entry.getValue();
                if (value == null) continue;
                out.writeUTF(entry.getKey());
                if (value instanceof Integer) {
                    out.writeByte('I');
                    out.writeInt((Integer) value);
                } else if (value instanceof Long) {
                    out.writeByte('J');
                    out.writeLong((Long) value);
                } else if (value instanceof String) {
                    out.writeByte('S');
                    out.writeUTF((String) value);
                } else {
                    out.writeByte('Z');
                    out.writeBoolean((Boolean) value);
                }
            }
        } catch (IOException e) {
            // Writes to a ByteArrayOutputStream do not fail on I/O. The likely IOException is
            // writeUTF's UTFDataFormatException for a string longer than 65535 encoded bytes, and
            // it surfaces here as an IllegalStateException.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The packed map, then the raw bytes (null when none were set). */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The map is always packed here, even when raw bytes exist, so the receiver gets the
        // module and values without calling unpack itself.
        dest.writeByteArray(pack());
        dest.writeByteArray(rawData);
    }

    public static final Creator<SyncData> CREATOR = new Creator<SyncData>() {
        @Override
        public SyncData createFromParcel(Parcel in) {
            SyncData data = new SyncData();
            // The first array is used temporarily as raw data, only so unpack() can rebuild the
            // module and map from it.
            data.rawData = in.createByteArray();
            data.unpack();
            // The second array then replaces it. The result has raw bytes only when the sender had
            // them set, and null otherwise, matching the sender's state.
            data.rawData = in.createByteArray();
            return data;
        }

        @Override
        public SyncData[] newArray(int size) {
            return new SyncData[size];
        }
    };
}
