/*
 * Immutable record of one LE scan result that can be passed as a Parcelable. writeToParcel and
 * CREATOR form a pair that must agree on field order, or fields read back into the wrong slots.
 */
package com.zenvevio.glass.ble.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device seen in an LE scan: the device, its signal strength, its advertisement and when it was
 * seen.
 */
public class BluetoothLeDevice implements Parcelable {
    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] scanRecord;
    private final long timestamp;

    public BluetoothLeDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestamp) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestamp = timestamp;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Both getters delegate to the wrapped BluetoothDevice.
     */
    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes device, rssi, scanRecord, timestamp in that order, and createFromParcel reads
        // them back in the same order; adding a field means changing both.
        dest.writeParcelable(device, flags);
        dest.writeInt(rssi);
        dest.writeByteArray(scanRecord);
        dest.writeLong(timestamp);
    }

    public static final Creator<BluetoothLeDevice> CREATOR = new Creator<BluetoothLeDevice>() {
        @Override
        public BluetoothLeDevice createFromParcel(Parcel in) {
            // Reads with BluetoothDevice's class loader so the nested parcelable can be found;
            // writeByteArray and createByteArray carry a null scanRecord back as null.
            return new BluetoothLeDevice(
                    in.<BluetoothDevice>readParcelable(BluetoothDevice.class.getClassLoader()),
                    in.readInt(), in.createByteArray(), in.readLong());
        }

        @Override
        public BluetoothLeDevice[] newArray(int size) {
            return new BluetoothLeDevice[size];
        }
    };
}
