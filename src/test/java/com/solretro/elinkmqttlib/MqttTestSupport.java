/*
 * Starts one mosquitto process before the tests of a class and stops it after; tearDown restarts
 * it if a test stopped it, restores the server address and clears the manager singleton, so each
 * test begins with a new MqttManager. setUp binds an MqttService built by Robolectric to the
 * application before the manager is used. Callbacks only arrive while a test runs the main looper
 * through idle or idleUntil, and publish uses its own Paho client in the device's place.
 */
package com.solretro.elinkmqttlib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.solretro.elinkmqttlib.config.MqttConfig;
import com.solretro.elinkmqttlib.listener.OnMqttConnectListener;
import com.solretro.elinkmqttlib.listener.OnMqttMessageListener;
import com.solretro.elinkmqttlib.mqtt.MqttDevice;
import com.solretro.elinkmqttlib.mqtt.MqttManager;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests: the project's mosquitto, the Paho service binding that Android
 * makes for an app, the main looper, and a device that publishes. Each test gets a manager whose
 * callbacks are recorded in {@link #events}, and clears it after.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MqttTestSupport {
    public static final String USER = "alice";
    /**
     * Topics of devices a and b, built the same way the library builds them.
     */
    protected static final String A = MqttConfig.getTopicReceive("a");
    protected static final String B = MqttConfig.getTopicReceive("b");
    /**
     * The Events text for one callback naming both topics, in TreeSet order, so the order the
     * callback lists them in does not matter.
     */
    protected static final String SUBSCRIBED_AB = "subscribeSuccess [" + A + ", " + B + "]";
    /**
     * Saved when the class loads, so tearDown can undo tests that point SERVER_URI at another
     * server.
     */
    private static final String SERVER_URI = MqttConfig.SERVER_URI;
    private static Process sBroker;
    protected final Events events = new Events();
    protected Application app;
    protected MqttManager manager;

    @BeforeClass
    public static void startBroker() throws Exception {
        // Runs mosquitto from the PATH with the project's config and writes its output to
        // target/mosquitto.log; start fails if that directory does not exist.
        sBroker = new ProcessBuilder("mosquitto", "-c", "broker/mosquitto.conf")
                .redirectErrorStream(true).redirectOutput(new File("target/mosquitto.log")).start();
        long end = System.currentTimeMillis() + 5000;
        // Retries a TCP connect to port 1883 every 50 ms for up to 5 s, so no test connects before
        // the broker listens.
        while (System.currentTimeMillis() < end) {
            try (Socket ignored = new Socket("127.0.0.1", 1883)) {
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        fail("mosquitto did not start, see target/mosquitto.log");
    }

    @AfterClass
    public static void stopBroker() throws Exception {
        if (sBroker != null) {
            // Waiting for the process to exit keeps a later startBroker from overlapping the old
            // process.
            sBroker.destroy();
            sBroker.waitFor();
            sBroker = null;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        bindMqttService(app);
        manager = MqttManager.getInstance();
        manager.setOnMqttConnectListener(events);
    }

    @After
    public void tearDown() throws Exception {
        // Goes through getInstance rather than the field; clear drops the singleton, so the next
        // test's getInstance builds a new manager.
        MqttManager.getInstance().clear();
        MqttConfig.SERVER_URI = SERVER_URI;
        // Brings the broker back for the next test when a test stopped it and failed before
        // starting it again.
        if (sBroker == null) {
            startBroker();
        }
    }

    /** Subscribes devices a and b for the app user, and listens to a's messages. */
    protected Messages subscribeAB() throws Exception {
        manager.init(app, USER);
        manager.addDevice("a", "b");
        // Waits up to 10 s for the one callback that names both topics.
        idleUntil(() -> events.contains(SUBSCRIBED_AB), 10000);
        return Messages.on(manager.getDevice("a"));
    }

    /** What Android does when an app binds to the MqttService that its manifest declares. */
    public static void bindMqttService(Application app) {
        // create runs the service's onCreate; Robolectric then hands its binder to every
        // bindService call for that component.
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent(app, MqttService.class)));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Uses wall-clock time and checks after each looper run, every 20 ms, because the broker
        // and the Paho threads do their work in real time, off the looper.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Publishes as the device does. */
    public static void publish(String topic, String payload) throws Exception {
        // Generated client id and in-memory persistence, logged in with the device account; QoS 1
        // and no retain, so only topics subscribed at that moment receive the message.
        MqttClient client = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("device");
        options.setPassword("device".toCharArray());
        client.connect(options);
        client.publish(topic, payload.getBytes(), 1, false);
        client.disconnect();
        client.close();
    }

    /** Records a device's messages as "topic payload". */
    public static class Messages extends CopyOnWriteArrayList<String> implements OnMqttMessageListener {
        public static Messages on(MqttDevice device) {
            Messages messages = new Messages();
            device.setOnMqttMessageListener(messages);
            return messages;
        }

        /**
         * The copy-on-write list lets the test thread read entries while callbacks add them.
         */
        @Override
        public void onMessage(String topic, byte[] payload) {
            add(topic + " " + new String(payload));
        }
    }

    /** Records every callback as text, such as "connected" or "subscribeFail [topic]". */
    public static class Events extends CopyOnWriteArrayList<String> implements OnMqttConnectListener {
        @Override
        public void onConnecting() {
            add("connecting");
        }

        @Override
        public void onConnected() {
            add("connected");
        }

        @Override
        public void onDisconnect(int code) {
            add("disconnect " + code);
        }

        @Override
        public void onSubscribeSuccess(String[] topics) {
            add("subscribeSuccess " + new TreeSet<>(Arrays.asList(topics)));
        }

        @Override
        public void onSubscribeFail(String[] topics) {
            add("subscribeFail " + new TreeSet<>(Arrays.asList(topics)));
        }
    }
}
