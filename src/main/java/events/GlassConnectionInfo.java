/*
 * A mutable holder that the poster reads back after the post returns; unfilled fields stay null or
 * 0.
 */
package events;

/**
 * Posted empty; the subscriber fills in the glasses' current Wi-Fi SSID, IP and TCP channel port
 * during the post.
 */
public class GlassConnectionInfo {
    public String ssid;
    public String ipAddress;
    public int tcpPort;
}
