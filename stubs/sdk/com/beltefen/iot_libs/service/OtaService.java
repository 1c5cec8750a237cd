// Stand-in for the IoT SDK's OTA service: the vendor's OTA and report service can't be had, so an
// action is only logged.
package com.beltefen.iot_libs.service;

import log.LogUtil;

public class OtaService {
    public static void startAction(String action) {
        LogUtil.debug("OtaService", "startAction " + action);
    }
}
