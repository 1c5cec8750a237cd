/*
 * Checks that a SyncData message keeps each value and its type across two hops and that a
 * truncated message adds no keys. The raw bytes of a filled message are moved into a fresh
 * instance and unpacked, and that instance is written to a Parcel. A copy is then read back
 * through CREATOR and unpacked again before its getters are read. Last, a message holding only its
 * own length key and the first ten bytes is unpacked.
 */
package com.zenvevio.glass.sdk.framework;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncDataTest {

    /** A message survives the link bytes and a binder parcel with its types; a piece does not unpack. */
    @Test
    public void bytesAndParcelKeepTypedValues() {
        SyncData data = new SyncData();
        data.setModule("systemstatus");
        data.putInt("type", 1);
        // 8L << 30 is 8589934592, which is above Integer.MAX_VALUE, so a long narrowed to an int
        // on the way would change the asserted value.
        data.putLong("storageTotal", 8L << 30);
        data.putString("videoQuality", "1080p");
        data.putBoolean("icio", false);
        data.putString("absent", null);

        SyncData received = new SyncData();
        // Only the raw bytes pass to the receiver, so every typed value it later yields has to
        // come out of unpack.
        received.setRawData(data.getRawData());
        received.unpack();
        Parcel parcel = Parcel.obtain();
        received.writeToParcel(parcel, 0);
        // The parcel's position must go back to zero after writing, or createFromParcel would
        // start reading at the end of the data.
        parcel.setDataPosition(0);
        SyncData copy = SyncData.CREATOR.createFromParcel(parcel);
        copy.unpack();

        assertEquals("systemstatus", copy.getModule());
        assertEquals(1, copy.getInt("type"));
        assertEquals(8L << 30, copy.getLong("storageTotal"));
        assertEquals("1080p", copy.getString("videoQuality"));
        // The default given is true, so a false result can only come from the stored value.
        assertFalse(copy.getBoolean("icio", true));
        assertNull(copy.getString("absent"));

        SyncData piece = new SyncData();
        piece.putInt("key_total_len", data.getRawData().length);
        piece.setRawData(Arrays.copyOf(data.getRawData(), 10));
        piece.unpack();
        assertEquals(data.getRawData().length, piece.getInt("key_total_len"));
        // After unpacking ten bytes of a longer message, the only key left is the length key put
        // in by hand, so the piece contributed no keys.
        assertEquals(1, piece.keySet().size());
    }
}
