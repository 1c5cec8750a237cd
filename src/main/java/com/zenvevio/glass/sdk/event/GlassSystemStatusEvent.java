/*
 * Parcelable snapshot of charging state, battery level, storage usage, volume, mute state,
 * recording duration and camera indicator, held in public fields. writeToParcel and the private
 * Parcel constructor must use the same field order and widths, and CREATOR rebuilds instances
 * through that constructor.
 */
package com.zenvevio.glass.sdk.event;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 系统状态通知事件类
 */
public class GlassSystemStatusEvent implements Parcelable {

    public boolean charging;
    public int batteryLevel;
    public long storageUsed;
    public long storageTotal;
    public int systemVolume;
    public boolean muteAudio;
    public long recordingDuration;
    public boolean cameraIndicatorOn;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as a single byte, 1 or 0; the reader treats any nonzero byte as
        // true.
        dest.writeByte((byte) (charging ? 1 : 0));
        dest.writeInt(batteryLevel);
        dest.writeLong(storageUsed);
        dest.writeLong(storageTotal);
        dest.writeInt(systemVolume);
        dest.writeByte((byte) (muteAudio ? 1 : 0));
        dest.writeLong(recordingDuration);
        // Unlike the other booleans, cameraIndicatorOn is written as an int.
        dest.writeInt(cameraIndicatorOn ? 1 : 0);
    }

    public GlassSystemStatusEvent() {
    }

    private GlassSystemStatusEvent(Parcel in) {
        charging = in.readByte() != 0;
        batteryLevel = in.readInt();
        storageUsed = in.readLong();
        storageTotal = in.readLong();
        systemVolume = in.readInt();
        muteAudio = in.readByte() != 0;
        recordingDuration = in.readLong();
        // Reads the int written for this field; only the value 1 gives true.
        cameraIndicatorOn = in.readInt() == 1;
    }

    /**
     * Android locates this static CREATOR field to unparcel instances and arrays of this type.
     */
    public static final Creator<GlassSystemStatusEvent> CREATOR = new Creator<GlassSystemStatusEvent>() {
        @Override
        public GlassSystemStatusEvent createFromParcel(Parcel in) {
            return new GlassSystemStatusEvent(in);
        }

        @Override
        public GlassSystemStatusEvent[] newArray(int size) {
            return new GlassSystemStatusEvent[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because the parcel contains no file descriptors.
        return 0;
    }
}
