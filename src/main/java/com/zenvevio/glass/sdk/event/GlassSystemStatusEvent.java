package com.zenvevio.glass.sdk.event;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 系统状态通知事件类
 */
public class GlassSystemStatusEvent implements Parcelable {

    /**
     * writeToParcel and the Parcel constructor must use the same field order and types, or every
     * later field is misread.
     */
    public boolean primaryFlag;
    public int statusCode;
    public long timestampA;
    public long timestampB;
    public int level;
    public boolean secondaryFlag;
    public long duration;
    public boolean ready;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (primaryFlag ? 1 : 0));
        dest.writeInt(statusCode);
        dest.writeLong(timestampA);
        dest.writeLong(timestampB);
        dest.writeInt(level);
        dest.writeByte((byte) (secondaryFlag ? 1 : 0));
        dest.writeLong(duration);
        // Unlike the other booleans, ready is written as an int.
        dest.writeInt(ready ? 1 : 0);
    }

    public GlassSystemStatusEvent() {
    }

    private GlassSystemStatusEvent(Parcel in) {
        // Any nonzero byte reads as true.
        primaryFlag = in.readByte() != 0;
        statusCode = in.readInt();
        timestampA = in.readLong();
        timestampB = in.readLong();
        level = in.readInt();
        secondaryFlag = in.readByte() != 0;
        duration = in.readLong();
        // Only exactly 1 reads as true.
        ready = in.readInt() == 1;
    }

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
        // 0: no file descriptors are written.
        return 0;
    }
}
