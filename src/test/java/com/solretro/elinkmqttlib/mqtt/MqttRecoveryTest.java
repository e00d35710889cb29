/*
 * Checks how the manager recovers from a broker restart, a refused login, a server that never
 * answers or drops the connection after accepting the login, and network changes announced by
 * connectivity broadcasts. setNetworkUp sets Robolectric's active network, advanceToTimeOut moves
 * the main looper's clock by the connect time-out, and fakeServer listens on a free port in place
 * of the broker.
 */
package com.solretro.elinkmqttlib.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;

import com.solretro.elinkmqttlib.MqttTestSupport;
import com.solretro.elinkmqttlib.config.MqttConfig;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class MqttRecoveryTest extends MqttTestSupport {

    private void setNetworkUp(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks the active network as connected or disconnected Wi-Fi, which is what
        // isNetworkConnected reads.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up ? State.CONNECTED : State.DISCONNECTED));
    }

    private void advanceToTimeOut() {
        // Moves the main looper's clock forward by the 15 s connect time-out and runs the delayed
        // work that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MqttConfig.MQTT_CONNECT_TIME_OUT_MS));
    }

    @Test
    public void lostConnectionReconnectsAndResubscribes() throws Exception {
        subscribeAB();
        MqttDevice before = manager.getDevice("a");
        events.clear();

        stopBroker();
        // Losing the broker must be reported as code 0 followed by a new connecting, not as giving
        // up.
        idleUntil(() -> events.contains("disconnect 0") && events.contains("connecting"), 10000);
        assertFalse(manager.isAlreadyConnected());

        startBroker();
        idleUntil(() -> events.contains(SUBSCRIBED_AB), 10000);
        assertTrue(events.contains("connected"));
        // After a reconnect the devices are new objects, so listeners set on the old ones are gone
        // and must be attached again.
        assertNotSame(before, manager.getDevice("a"));
        Messages a = Messages.on(manager.getDevice("a"));
        publish(A, "again");
        idleUntil(() -> !a.isEmpty(), 5000);
    }

    @Test
    public void refusedLoginGivesUp() throws Exception {
        // The broker refuses this user, and the manager must report code 2.
        manager.init(app, "stranger");
        manager.connectMqtt();
        idleUntil(() -> events.contains("disconnect 2"), 10000);
        int count = events.size();
        // Neither half a second of real time nor a full connect time-out may bring another
        // callback after the refusal, so no retry is scheduled.
        Thread.sleep(500);
        advanceToTimeOut();
        assertEquals(count, events.size());
        assertFalse(manager.isAlreadyConnected());
    }

    /**
     * Points the manager at a server on a free port that takes every connection. With connAck it
     * accepts the login, then drops the connection 300 ms later; without, it stays silent. The
     * broker's address comes back in tearDown.
     */
    private ServerSocket fakeServer(List<Socket> accepted, boolean connAck) throws Exception {
        // Port 0 lets the system pick a free port.
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try {
                // The loop ends when closing the server socket makes accept throw; that exception
                // is swallowed.
                while (true) {
                    Socket socket = server.accept();
                    accepted.add(socket);
                    if (connAck) {
                        // Reads the client's first packet, up to 256 bytes, before answering.
                        socket.getInputStream().read(new byte[256]);
                        socket.getOutputStream().write(new byte[]{0x20, 2, 0, 0});
                        Thread.sleep(300);
                        socket.close();
                    }
                }
            } catch (Exception ignored) {
            }
        }).start();
        MqttConfig.SERVER_URI = "tcp://127.0.0.1:" + server.getLocalPort();
        return server;
    }

    @Test
    public void silentServerTimesOutAndConnectsAfresh() throws Exception {
        List<Socket> accepted = new CopyOnWriteArrayList<>();
        try (ServerSocket server = fakeServer(accepted, false)) {
            manager.init(app, USER);
            manager.connectMqtt();
            idleUntil(() -> accepted.size() == 1, 5000);
            advanceToTimeOut();
            // The second event must be code 1 from the time-out and the last a new connecting,
            // after which a second TCP connection must reach the server.
            assertEquals("disconnect 1", events.get(1));
            assertEquals("connecting", events.get(events.size() - 1));
            idleUntil(() -> accepted.size() == 2, 5000);
        }
    }

    @Test
    public void unconfirmedConnectGivesUpAndLetsTheNextConnectTry() throws Exception {
        List<Socket> accepted = new CopyOnWriteArrayList<>();
        try (ServerSocket server = fakeServer(accepted, true)) {
            manager.init(app, USER);
            manager.connectMqtt();
            idle();
            // onSuccess reaches the app after the connection is gone, so the status is polled.
            Thread.sleep(1000);
            assertEquals(1, accepted.size());
            // Moving the looper clock on by 3 s must end in code 1 for the connection the server
            // dropped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals("disconnect 1", events.get(events.size() - 1));
            // After that give-up, a new connectMqtt must open a second connection.
            manager.connectMqtt();
            idleUntil(() -> accepted.size() == 2, 5000);
        }
    }

    @Test
    public void networkBroadcastConnects() throws Exception {
        manager.init(app, USER);
        setNetworkUp(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // While the network is down, the connectivity broadcast must start nothing.
        assertTrue(events.isEmpty());

        setNetworkUp(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> events.contains("connected"), 10000);
    }

    @Test
    public void failedConnectWithNetworkDownPingsServer() throws Exception {
        stopBroker();
        setNetworkUp(false);
        manager.init(app, USER);
        manager.connectMqtt();
        // With the broker stopped and the network down, a failed attempt must lead to another
        // connecting and no code 0 disconnect; once the broker is back the manager must connect.
        idleUntil(() -> events.stream().filter("connecting"::equals).count() > 1, 10000);
        assertFalse(events.contains("disconnect 0"));
        startBroker();
        idleUntil(() -> events.contains("connected"), 10000);
    }
}
