/*
 * Carries the glasses' Wi-Fi report between components as a Parcelable: the sender fills the four
 * public fields and the receiver reads them back in the same order.
 */
package com.zenvevio.glass.sdk.event;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Wi-Fi state of the glasses: the network they joined, their IP and TCP channel port on it, and
 * why joining failed (1 wrong password, 2 network not found).
 */
public class GlassWifiConnectStateEvent implements Parcelable {

    public String ssid;
    public String ipAddress;
    public int tcpChannelPort;
    public int failReason;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the private constructor. ssid and ipAddress
        // may be null, because writeString and readString carry null through.
        dest.writeString(ssid);
        dest.writeString(ipAddress);
        dest.writeInt(tcpChannelPort);
        dest.writeInt(failReason);
    }

    public GlassWifiConnectStateEvent() {
    }

    private GlassWifiConnectStateEvent(Parcel in) {
        ssid = in.readString();
        ipAddress = in.readString();
        tcpChannelPort = in.readInt();
        failReason = in.readInt();
    }

    public static final Creator<GlassWifiConnectStateEvent> CREATOR = new Creator<GlassWifiConnectStateEvent>() {
        @Override
        public GlassWifiConnectStateEvent createFromParcel(Parcel in) {
            return new GlassWifiConnectStateEvent(in);
        }

        @Override
        public GlassWifiConnectStateEvent[] newArray(int size) {
            return new GlassWifiConnectStateEvent[size];
        }
    };

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so there are no special contents to report.
        return 0;
    }
}
