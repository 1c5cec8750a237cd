/*
 * Runs JobSchedulerService in Robolectric against the MQTT client. One test starts an in-memory
 * Moquette broker on a free local port and checks that a started job leaves MQTTManager connected.
 * The other checks that destroying the service ends every executor thread the job started. Both
 * initialise AppProperties first from the application's files directory.
 */
package com.beltefen.iot_libs.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.ServerSocket;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import app.common.AppProperties;
import mqtt.MQTTManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JobSchedulerServiceTest {
    @Test
    public void jobReconnectsToTheBroker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, app.getFilesDir().getPath());
        // Enables MQTT connecting in the preferences before the job runs; commit rather than apply
        // writes the value synchronously.
        app.getSharedPreferences("iot_prefs", 0).edit().putBoolean("config_mqtt_connect", true).commit();
        int port;
        // Binding port 0 lets the OS pick a free port, which is released when the socket closes
        // and then handed to the broker.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        config.setProperty("persistence_enabled", "false");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(config));
        System.setProperty("mqtt.broker", "tcp://127.0.0.1:" + port);
        try {
            assertFalse(MQTTManager.isConnected());
            // The job gets null parameters, and the assertion right after it needs the connection
            // to exist by the time onStartJob returns.
            Robolectric.setupService(JobSchedulerService.class).onStartJob(null);
            assertTrue(MQTTManager.isConnected());
        } finally {
            // Clearing the property and stopping the broker keep later tests from reaching this
            // broker.
            System.clearProperty("mqtt.broker");
            broker.stopServer();
        }
    }

    @Test
    public void destroyedJobServiceLeavesNoThread() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppProperties.init(app, app.getFilesDir().getPath());
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ServiceController<JobSchedulerService> job = Robolectric.buildService(JobSchedulerService.class).create();
        job.get().onStartJob(null);
        job.destroy();
        // Executors' default thread factory names its threads pool-N-thread-M; each new one gets
        // two seconds to end.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // the job's timer thread; Robolectric's own threads are named otherwise
            if (before.contains(thread) || !thread.getName().startsWith("pool-")) continue;
            thread.join(2000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }
}
