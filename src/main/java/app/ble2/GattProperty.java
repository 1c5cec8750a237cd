/*
 * Has only PROPERTY_NOTIFY; no other channel use is named here.
 */
package app.ble2;

/**
 * How a channel is used.
 */
public enum GattProperty {
    PROPERTY_NOTIFY
}
