/*
 * The one short example: it plays the app's part in a room call against the server stand-in and
 * prints every RoomState it hears. It asserts nothing; the README says how to run it by name.
 */
package com.media.rtc.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.signal.RegisterListenerManager;
import app.signal.server.SignalServer;
import app.socket.client.MessageSender;

import com.media.rtc.media.room.RoomCall;
import com.media.rtc.media.room.listener.state.RoomState;
import com.web.socket.message.MessageConstant;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RoomCallExample {

    @Test
    public void run() throws Exception {
        // Each setting can be set by a system property. The defaults are the local server's
        // default port, client "alice", room "room-1" and a 20 s run.
        String url = System.getProperty("example.url", "ws://127.0.0.1:" + SignalServer.DEFAULT_PORT);
        String clientId = System.getProperty("example.clientId", "alice");
        String roomId = System.getProperty("example.roomId", "room-1");
        long seconds = Long.getLong("example.seconds", 20);

        RoomCall room = RoomCall.instance();
        room.init(RuntimeEnvironment.getApplication());
        // Prints every state. A Producer state triggers a consume of that member, so each member
        // that announces media gets a receiving peer.
        room.addListener(state -> {
            System.out.println(clientId + " <- " + describe(state));
            if (state instanceof RoomState.Producer) {
                try {
                    room.consume(((RoomState.Producer) state).clientId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Join and produce once the socket is open; later openings join again through RoomCall.
        RegisterListenerManager.getInstance().addListener((code, data) -> {
            // Other result codes are ignored here.
            if (code == MessageConstant.RETURN_CPDE_SUCCESS && room.handleRoomCall == null) {
                try {
                    room.join(roomId);
                    room.producer(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Listening is set up before start(), which begins connecting at once.
        RegisterListenerManager.getInstance().listen();
        MessageSender.getInstance().start(url, clientId);

        // RoomSession's handler and the posted media callbacks run only while the Robolectric main
        // looper is idled. This loop keeps the call running for the set number of seconds.
        runMainLooper(Duration.ofSeconds(seconds));
        room.leave();
        // One more second lets leave's message and callbacks go through before stop() closes the
        // socket.
        runMainLooper(Duration.ofSeconds(1));
        MessageSender.getInstance().stop();
    }

    /**
     * Runs the main looper while real time passes, moving its clock along with it.
     */
    private static void runMainLooper(Duration time) throws InterruptedException {
        // Wall-clock deadline. Each pass moves the looper's clock on by 50 ms and then sleeps 50
        // ms, so delayed messages fire at about real time. For example, 20 s gives about 400
        // passes.
        long end = System.currentTimeMillis() + time.toMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static String describe(RoomState state) {
        StringBuilder text = new StringBuilder(state.getClass().getSimpleName());
        // getFields returns only public fields, and RoomState keeps its values in public fields,
        // so each one shows as name=value.
        for (Field field : state.getClass().getFields()) {
            try {
                String value = String.valueOf(field.get(state));
                // Values longer than 40 characters, such as an SDP, are cut to their first 40
                // characters plus an ellipsis.
                text.append(' ').append(field.getName()).append('=')
                        .append(value.length() > 40 ? value.substring(0, 40) + "…" : value);
            } catch (IllegalAccessException e) {
                // If the value cannot be read, only the field name is printed.
                text.append(' ').append(field.getName());
            }
        }
        return text.toString();
    }
}
