/*
 * Splits a raw advertising payload into length-type-data records keyed by record type, and turns
 * one record's data bytes into text.
 */
package ble.advert;

import android.util.SparseArray;

import com.zenvevio.glass.ble.model.adrecord.AdRecord;

import java.util.Arrays;

public class AdRecordParser {
    public static SparseArray<AdRecord> parse(byte[] rawData) {
        SparseArray<AdRecord> recordMap = new SparseArray();
        int pos = 0;
        while (pos < rawData.length) {
            // The length byte counts the type byte plus the data, so bytes 03 09 41 42 give type 9
            // with data 41 42; a zero length or zero type ends the scan.
            int length = rawData[pos++] & 0xFF;
            if (length == 0) {
                break;
            }
            int type = rawData[pos] & 0xFF;
            if (type == 0) {
                break;
            }
            // A later record of the same type replaces the earlier one in the map.
            recordMap.put(type, new AdRecord(length, type, Arrays.copyOfRange(rawData, pos + 1, pos + length)));
            pos += length;
        }
        return recordMap;
    }

    public static String toText(AdRecord record) {
        if (record == null) {
            return "";
        }
        return new String(record.getData());
    }
}
