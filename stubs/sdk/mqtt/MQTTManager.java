// Stand-in for the IoT SDK's MQTT manager: a real Eclipse Paho connection to the broker that the
// system property "mqtt.broker" names (for example tcp://127.0.0.1:1883).
package mqtt;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import log.LogUtil;

public class MQTTManager {
    private static MqttClient client;

    public static synchronized boolean isConnected() {
        return client != null && client.isConnected();
    }

    public static synchronized void connect() {
        String broker = System.getProperty("mqtt.broker");
        if (broker == null) {
            LogUtil.debug("MQTTManager", "no broker set");
            return;
        }
        try {
            if (client == null || !client.getServerURI().equals(broker)) {
                client = new MqttClient(broker, MqttClient.generateClientId(), new MemoryPersistence());
            }
            client.connect();
        } catch (MqttException e) {
            LogUtil.debug("MQTTManager", "connect failed: " + e);
        }
    }
}
