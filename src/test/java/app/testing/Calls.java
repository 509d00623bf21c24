package app.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.signal.RegisterListenerManager;
import app.signal.server.SignalServer;
import app.socket.client.MessageSender;
import app.socket.client.callback.SocketCallbacks;

import com.media.rtc.media.room.RoomCall;
import com.web.socket.message.MessageUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * What the call tests share: one server stand-in that records what it receives, the app's own
 * connection as "alice", and waiting while the main looper runs.
 */
public final class Calls {
    public static final String LOCAL = "alice";
    // An offer as a producer "bob" sends it: one audio and one video track in stream "bob".
    public static final String OFFER = "v=0\r\no=- 1 2 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=sendrecv\r\na=msid:bob a1\r\n"
            + "a=rtpmap:111 opus/48000/2\r\nm=video 9 UDP/TLS/RTP/SAVPF 96 102\r\na=mid:1\r\na=sendrecv\r\n"
            + "a=msid:bob v1\r\na=rtpmap:96 VP8/90000\r\na=rtpmap:102 H264/90000\r\n";

    /** The server stand-in, without its periodic heartbeat; it keeps the data of every request it has handled. */
    public static class Server extends SignalServer {
        private final List<JSONObject> received = new CopyOnWriteArrayList<>();
        private final CountDownLatch started = new CountDownLatch(1);

        Server() {
            // Port 0 lets the system pick a free port; url() reads the real one through getPort.
            super(0);
        }

        @Override
        public void onStart() {
            // start() returns before the server listens; the latch lets server() wait for it.
            started.countDown();
        }

        // Holding the server's lock, a request is recorded and handled before the next one.
        @Override
        public synchronized void onMessage(WebSocket conn, String text) {
            try {
                // The envelope's "data" is itself JSON and is parsed a second time; data that is
                // not JSON fails the test.
                received.add(new JSONObject(new JSONObject(text).getString("data")));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            super.onMessage(conn, text);
        }

        /** Sends data to one client as the server sends its messages. */
        public void push(String clientId, String method, String data) {
            for (WebSocket conn : getConnections()) {
                // Only connections whose attachment equals clientId get the message; if none
                // matches, nothing is sent.
                if (clientId.equals(conn.getAttachment())) {
                    // The null id leaves "id" out of the envelope.
                    conn.send(MessageUtils.createRequest(null, method, "server", data));
                }
            }
        }

        /** The requests of this type received so far for one room ("roomId") or call ("callId"). */
        public List<JSONObject> received(String type, String idKey, String id) {
            // A snapshot: requests received later are not added to it.
            List<JSONObject> result = new CopyOnWriteArrayList<>();
            for (JSONObject message : received) {
                if (type.equals(message.optString("type")) && id.equals(message.optString(idKey))) {
                    result.add(message);
                }
            }
            return result;
        }
    }

    /**
     * Static, so every test in the same class loader shares one server and LOCAL's connection.
     */
    private static Server server;
    /**
     * Counts the app connection's opens; connect() compares it before and after.
     */
    private static final AtomicInteger openings = new AtomicInteger();

    /**
     * Starts the server once, connects the app's MessageSender as LOCAL, listens for
     * registration and sets RoomCall up, as an app does once.
     */
    public static synchronized Server server() throws Exception {
        // Only the first call sets everything up; later calls get the same server and whatever
        // state earlier tests left.
        if (server == null) {
            server = new Server();
            server.start();
            // Fails the test if the server is not listening within 10 s.
            assertTrue(server.started.await(10, TimeUnit.SECONDS));
            // Registered once, here, so every later reconnect also bumps openings.
            MessageSender.getInstance().on("connection", (SocketCallbacks.OpenListener) handshake -> openings.incrementAndGet());
            RegisterListenerManager.getInstance().listen();
            RoomCall.instance().init(RuntimeEnvironment.getApplication());
            connect(MessageSender.getInstance(), LOCAL);
        }
        return server;
    }

    public static String url() {
        return "ws://localhost:" + server.getPort();
    }

    /** (Re)connects the app's connection and waits until it is open. */
    public static void connect(MessageSender sender, String clientId) {
        // Read before start, so an open that happens quickly is still counted.
        int before = openings.get();
        sender.start(url(), clientId);
        waitFor(() -> openings.get() > before);
    }

    /** Another member: its own connection, whose incoming messages nobody handles. */
    public static MessageSender member(String clientId) {
        // A new sender rather than the singleton, so the member has its own connection.
        MessageSender sender = new MessageSender();
        CountDownLatch open = new CountDownLatch(1);
        sender.on("connection", (SocketCallbacks.OpenListener) handshake -> open.countDown());
        sender.start(url(), clientId);
        waitFor(() -> open.getCount() == 0);
        return sender;
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Posted main-looper work runs before each check; the 10 s limit is wall-clock time,
            // not looper time.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                // The pause gives the socket threads time to deliver.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the shared executor has run every task queued so far. */
    public static void drainExecutor() throws Exception {
        // Fails if the empty task has not finished within 10 s.
        app.peer.TaskExecutor.getInstance().executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }
}
