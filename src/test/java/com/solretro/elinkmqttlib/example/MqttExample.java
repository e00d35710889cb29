/*
 * Shows an app's use of the library from start to end: bind the service, init with a user, set the
 * connect listener, connect and add devices, run the main looper so callbacks arrive, remove the
 * first device, run again and clear. Every callback is printed to the console.
 */
package com.solretro.elinkmqttlib.example;

import android.app.Application;

import com.solretro.elinkmqttlib.MqttTestSupport;
import com.solretro.elinkmqttlib.listener.OnMqttConnectListener;
import com.solretro.elinkmqttlib.mqtt.MqttManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library, against the broker that the README starts:
 * mvn test -Dtest=MqttExample -Duser=alice -Ddevices=a,b -Dseconds=30
 */
@RunWith(RobolectricTestRunner.class)
public class MqttExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: Android binds the MqttService that the app's manifest declares.
        MqttTestSupport.bindMqttService(app);

        // -Ddevices takes ids separated by commas; an empty value gives a single empty id.
        String[] devices = System.getProperty("devices", "a,b").split(",");
        MqttManager manager = MqttManager.getInstance();
        // The user id defaults to the one the tests log in with.
        manager.init(app, System.getProperty("user", MqttTestSupport.USER));
        manager.setOnMqttConnectListener(new OnMqttConnectListener() {
            @Override
            public void onConnecting() {
                System.out.println("connecting");
            }

            @Override
            public void onConnected() {
                System.out.println("connected");
            }

            @Override
            public void onDisconnect(int code) {
                System.out.println("disconnect " + code);
            }

            @Override
            public void onSubscribeSuccess(String[] topics) {
                System.out.println("subscribed " + Arrays.toString(topics));
                // Message listeners are attached only once a topic's subscription succeeds; after
                // a reconnect this runs again, so the new device objects get listeners too.
                for (String topic : topics) {
                    manager.getDeviceForTopic(topic).setOnMqttMessageListener(
                            (t, payload) -> System.out.println("message " + t + ": " + new String(payload)));
                }
            }

            @Override
            public void onSubscribeFail(String[] topics) {
                System.out.println("unsubscribed " + Arrays.toString(topics));
            }
        });
        // Here connect comes before the devices are added, although the tests show addDevice alone
        // connecting and subscribing.
        manager.connectMqtt();
        manager.addDevice(devices);

        idle();
        // The tests expect removing a device to be reported through onSubscribeFail, printed here
        // as unsubscribed.
        manager.removeDevice(devices[0]);
        System.out.println("devices " + manager.getDeviceList());
        idle();
        manager.clear();
    }

    /** Runs the main looper for -Dseconds= seconds, as an app's main thread runs. */
    private static void idle() throws InterruptedException {
        // With -Dseconds=30 the loop ends after 30000 ms, running queued main-thread work every 50
        // ms.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 30);
        while (System.currentTimeMillis() < end) {
            MqttTestSupport.idle();
            Thread.sleep(50);
        }
    }
}
