/*
 * An event object, tagged with its class name, that carries one visible flag.
 */
package com.zenvevio.glass.common.events.media;

import events.BaseEvent;

public class WifiApConnectFragVisibilityRequest extends BaseEvent {

    public WifiApConnectFragVisibilityRequest() {
        name = "WifiApConnectFragVisibilityRequest";
    }

    public boolean visible;
}
