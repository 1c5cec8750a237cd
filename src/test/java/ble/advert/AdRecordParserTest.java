/*
 * Checks that the advertisement parser reads a record length byte above 127 as unsigned.
 */
package ble.advert;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.SparseArray;

import com.zenvevio.glass.ble.model.adrecord.AdRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdRecordParserTest {
    @Test
    public void recordLongerThan127BytesIsRead() {
        // Each record is a length byte followed by that many bytes of type and data. Here 130
        // covers type 0xFF and 129 data bytes at 2..130, and at 131 a record of length 2 holds
        // type 0x09 and the single byte 'T'. Cast to byte, 130 is -126, so a signed read breaks
        // here.
        byte[] raw = new byte[1 + 130 + 3];
        raw[0] = (byte) 130;
        raw[1] = (byte) 0xFF;
        raw[131] = 2;
        raw[132] = 0x09;
        raw[133] = 'T';
        SparseArray<AdRecord> records = AdRecordParser.parse(raw);
        assertEquals(129, records.get(0xFF).getData().length);
        assertEquals("T", new String(records.get(0x09).getData()));
    }
}
