/*
 * Checks MqttManager against the running broker: connecting the app user, making no client for an
 * empty user id, disconnecting and connecting again, dropping the singleton and its receiver on
 * clear, subscribing devices, sending each message to the right device and unsubscribing. Each
 * test starts from the fresh manager and event list that setUp prepares.
 */
package com.solretro.elinkmqttlib.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solretro.elinkmqttlib.MqttTestSupport;

import java.util.Arrays;

import org.junit.Test;

public class MqttManagerTest extends MqttTestSupport {

    private void connect() throws Exception {
        manager.init(app, USER);
        manager.connectMqtt();
        idleUntil(() -> events.contains("connected"), 10000);
    }

    @Test
    public void connectsAppUser() throws Exception {
        connect();
        // The first callback must be connecting, before connected.
        assertEquals("connecting", events.get(0));
        assertTrue(manager.isAlreadyConnected());
        assertEquals(USER, manager.getAppUserId());
    }

    @Test
    public void emptyUserIdMakesNoClient() {
        // With an empty id no login is built, so connectMqtt must neither connect nor call back.
        manager.init(app, "");
        manager.connectMqtt();
        assertFalse(manager.isAlreadyConnected());
        assertTrue(events.isEmpty());
    }

    @Test
    public void disconnectThenConnectAgain() throws Exception {
        connect();
        manager.disconnectMqtt();
        // A disconnect the app asks for must be reported at once with code 0, before any looper
        // run.
        assertEquals("disconnect 0", events.get(events.size() - 1));
        assertFalse(manager.isAlreadyConnected());
        events.clear();
        manager.connectMqtt();
        idleUntil(() -> events.contains("connected"), 10000);
    }

    @Test
    public void clearDropsSingleton() throws Exception {
        connect();
        manager.clear();
        assertFalse(manager.isAlreadyConnected());
        // No receiver whose class is nested in MqttManager may still be registered with the
        // application after clear.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(r -> r.broadcastReceiver.getClass().getEnclosingClass() == MqttManager.class));
        assertNotSame(manager, MqttManager.getInstance());
    }

    @Test
    public void addDeviceBeforeConnectConnectsAndSubscribes() throws Exception {
        subscribeAB();
        assertTrue(events.contains("connected"));
        assertEquals(2, manager.getDeviceList().size());
        assertTrue(manager.getDeviceList().containsAll(Arrays.asList(A, B)));
        // Adding a device that is already subscribed must bring no further callbacks.
        int before = events.size();
        manager.addDevice("a");
        idle();
        assertEquals(before, events.size());
    }

    @Test
    public void deviceReceivesItsMessages() throws Exception {
        Messages a = subscribeAB();
        assertSame(manager.getDevice("a"), manager.getDeviceForTopic(A));
        // Publishing to b first shows that a's listener gets only its own topic, recorded as topic
        // and payload.
        publish(B, "for b");
        publish(A, "for a");
        idleUntil(() -> !a.isEmpty(), 5000);
        assertEquals(Arrays.asList(A + " for a"), a);
    }

    @Test
    public void removeAndClearDevices() throws Exception {
        Messages a = subscribeAB();
        Messages b = Messages.on(manager.getDevice("b"));
        manager.removeDevice("a");
        assertTrue(events.contains("subscribeFail [" + A + "]"));
        assertEquals(Arrays.asList(B), manager.getDeviceList());
        assertNull(manager.getDevice("a"));
        publish(A, "gone");
        publish(B, "one");
        idleUntil(() -> !b.isEmpty(), 5000);
        assertTrue(a.isEmpty());

        manager.clearDevice();
        assertTrue(events.contains("subscribeFail [" + B + "]"));
        assertTrue(manager.getDeviceList().isEmpty());
        assertNull(manager.getDevice("b"));
        publish(B, "two");
        // No message is expected, so there is nothing to wait for; the pause gives the broker time
        // to deliver one if the unsubscribe had not taken effect.
        Thread.sleep(500);
        idle();
        assertEquals(Arrays.asList(B + " one"), b);
    }
}
