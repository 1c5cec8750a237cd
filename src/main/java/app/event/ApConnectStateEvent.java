/*
 * Immutable event pairing the hotspot ssid with the numeric join result.
 */
package app.event;

/**
 * Result of joining the glasses' hotspot ssid: 273 joined, 274 failed.
 */
public class ApConnectStateEvent {
    public final String ssid;
    public final int state;

    public ApConnectStateEvent(String ssid, int state) {
        this.ssid = ssid;
        this.state = state;
    }
}
