/*
 * An immutable value object; ip, ssid and tcpPort are fixed in the constructor with no check on
 * the IP format or the port range.
 */
package glass.control;

/**
 * The glasses' hotspot: their IP on it, its SSID and the TCP channel port.
 */
public class HotspotInfo {
    public final String ip;
    public final String ssid;
    public final int tcpPort;

    public HotspotInfo(String ip, String ssid, int tcpPort) {
        this.ip = ip;
        this.ssid = ssid;
        this.tcpPort = tcpPort;
    }
}
