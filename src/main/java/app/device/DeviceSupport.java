/*
 * Reports whether the device manufacturer, lowercased, is absent from a fixed block list; listed
 * manufacturers count as unsupported.
 */
package app.device;

import android.os.Build;

import java.util.Arrays;

/**
 * 设备支持。
 */
public class DeviceSupport {
    /**
     * 不支持的厂商
     */
    private static final String[] blockedManufacturers = new String[]{"samsung"};

    /**
     * 设备是否在支持的范围内。
     */
    public static boolean isSupported() {
        return !Arrays.asList(blockedManufacturers).contains(Build.MANUFACTURER.toLowerCase());
    }
}
