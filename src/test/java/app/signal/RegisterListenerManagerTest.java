/*
 * Checks that open and close events of the shared MessageSender reach RegisterListenerManager
 * listeners on the main thread. It also checks that events stop once a listener is removed, and
 * that server requests reach the handler registered for their method. Each test uses the shared
 * server from Calls.server(), adds the listener before the test and removes it after.
 */
package app.signal;

import static app.testing.Calls.LOCAL;
import static app.testing.Calls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import app.socket.SocketEmitter;
import app.socket.client.MessageSender;
import app.testing.Calls;

import com.media.rtc.listener.RegisterListener;
import com.web.socket.message.MessageConstant;
import com.web.socket.message.MessageUtils;
import com.web.socket.message.models.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterListenerManagerTest {
    private final List<String> registrations = new CopyOnWriteArrayList<>();
    /**
     * Each event is recorded as "code:data:onMainThread", so one string checks the code, the text
     * and the thread together.
     */
    private final RegisterListener listener = (code, data) ->
            registrations.add(code + ":" + data + ":" + (Looper.myLooper() == Looper.getMainLooper()));
    private Calls.Server server;

    @Before
    public void setUp() throws Exception {
        server = Calls.server();
        RegisterListenerManager.getInstance().addListener(listener);
    }

    @After
    public void tearDown() {
        RegisterListenerManager.getInstance().removeListener(listener);
    }

    @Test
    public void openAndCloseReachListenersOnTheMainThread() {
        Calls.connect(MessageSender.getInstance(), LOCAL);
        // Opening the connection reports RETURN_CPDE_SUCCESS with "success".
        waitFor(() -> registrations.contains(MessageConstant.RETURN_CPDE_SUCCESS + ":success:true"));
        for (WebSocket conn : server.getConnections()) {
            // A close from the server side with code 4000 and reason "bye" must reach the listener
            // as exactly that code and text.
            conn.close(4000, "bye");
        }
        waitFor(() -> registrations.contains("4000:bye:true"));
        RegisterListenerManager.getInstance().removeListener(listener);
        // connect waits until the connection is open, so comparing right after it shows that the
        // removed listener heard nothing new.
        int heard = registrations.size();
        Calls.connect(MessageSender.getInstance(), LOCAL);
        assertEquals(heard, registrations.size());
    }

    @Test
    public void serverRequestsReachTheirHandler() throws Exception {
        List<Message> handled = new CopyOnWriteArrayList<>();
        SocketEmitter.MessageHandler handler = (message, acceptor) -> handled.add(message);
        MessageSender.getInstance().addHandler("ping", (message, acceptor) -> { });
        // Two handlers are registered under "ping", and only the second one records, so the checks
        // show that it is reached.
        MessageSender.getInstance().addHandler("ping", handler);
        // Text that is not JSON and a method with no handler are sent first; the later ping must
        // still be delivered.
        server.broadcast("not json");
        server.broadcast(MessageUtils.createRequest(null, "unknown", "server", "dropped"));
        server.broadcast(MessageUtils.createRequest(null, "ping", "server", "hello"));
        waitFor(() -> !handled.isEmpty());
        assertEquals("hello", handled.get(0).data);
        assertNull(handled.get(0).id);
        // A null id leaves the "id" key out, so the handler sees a null id, and size 1 shows the
        // ping was handled once.
        assertEquals(1, handled.size());
    }
}
