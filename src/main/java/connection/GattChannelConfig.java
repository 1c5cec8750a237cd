/*
 * An immutable description of one GATT channel, built step by step with Builder and read by
 * BleConnection. It uses the service and characteristic to find the characteristic, and the
 * descriptor to enable notifications. build() copies the builder's fields, so later builder calls
 * do not change a config that was already built. Fields that were never set stay null, and build()
 * checks nothing.
 */
package connection;

import android.bluetooth.BluetoothGatt;

import java.util.UUID;

import app.ble2.GattProperty;

/**
 * One channel of a GATT link: the service, the characteristic and the descriptor (null for the
 * standard client configuration descriptor), and how the channel is used.
 */
public class GattChannelConfig {
    private final BluetoothGatt gatt;
    private final GattProperty property;
    private final UUID serviceUuid;
    private final UUID characteristicUuid;
    private final UUID descriptorUuid;

    private GattChannelConfig(Builder builder) {
        gatt = builder.gatt;
        property = builder.property;
        serviceUuid = builder.serviceUuid;
        characteristicUuid = builder.characteristicUuid;
        descriptorUuid = builder.descriptorUuid;
    }

    public GattProperty getProperty() {
        return property;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    /**
     * When this is null, BleConnection.bindChannel() falls back to its CLIENT_CONFIG descriptor.
     */
    public UUID getDescriptorUuid() {
        return descriptorUuid;
    }

    /**
     * Each setter returns the same builder, so calls can be chained and a later call for the same
     * field overwrites the earlier one.
     */
    public static class Builder {
        private BluetoothGatt gatt;
        private GattProperty property;
        private UUID serviceUuid;
        private UUID characteristicUuid;
        private UUID descriptorUuid;

        public Builder gatt(BluetoothGatt gatt) {
            this.gatt = gatt;
            return this;
        }

        public Builder property(GattProperty property) {
            this.property = property;
            return this;
        }

        public Builder serviceUuid(UUID serviceUuid) {
            this.serviceUuid = serviceUuid;
            return this;
        }

        public Builder characteristicUuid(UUID characteristicUuid) {
            this.characteristicUuid = characteristicUuid;
            return this;
        }

        public Builder descriptorUuid(UUID descriptorUuid) {
            this.descriptorUuid = descriptorUuid;
            return this;
        }

        /**
         * There is no validation: a null service or characteristic only shows up later, as a
         * failed lookup in BleConnection.
         */
        public GattChannelConfig build() {
            return new GattChannelConfig(this);
        }
    }
}
