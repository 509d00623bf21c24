/*
 * Tells registered listeners about the socket connection state. Once listen has hooked the
 * sender's "connection" and "close" events, each open reports the success code with "success", and
 * each close reports the close code and reason. Every notice is posted to each listener separately
 * through ThreadUtils.post. The shared instance comes from getInstance.
 */
package app.signal;

import app.signal.util.ThreadUtils;
import app.socket.client.MessageSender;
import app.socket.client.callback.SocketCallbacks;

import com.media.rtc.listener.RegisterListener;
import com.web.socket.message.MessageConstant;

import java.util.ArrayList;
import java.util.List;

import org.java_websocket.handshake.ServerHandshake;

public class RegisterListenerManager {
    /**
     * The holder class is loaded on the first getInstance call, so the class loader creates the
     * shared instance lazily and only once.
     */
    public static class InstanceHolder {
        private static final RegisterListenerManager INSTANCE = new RegisterListenerManager();

        private InstanceHolder() {}

        public static RegisterListenerManager getInstance() {
            return InstanceHolder.INSTANCE;
        }
    }

    public static RegisterListenerManager getInstance() {
        return InstanceHolder.getInstance();
    }

    private final List<RegisterListener> listeners;

    public RegisterListenerManager() {
        listeners = new ArrayList<>();
    }

    /**
     * Until this runs, no events reach listeners. Listeners added later are still notified,
     * because both loops read the list when the event fires.
     */
    public void listen() {
        MessageSender.getInstance().on("connection", new SocketCallbacks.OpenListener() {
            @Override
            public void onOpen(ServerHandshake handshakeData) {
                for (RegisterListener listener : listeners) {
                    ThreadUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            // Each listener gets its own posted Runnable.
                            listener.onRegister(MessageConstant.RETURN_CPDE_SUCCESS, "success");
                        }
                    });
                }
            }
        });
        MessageSender.getInstance().on("close", new SocketCallbacks.CloseListener() {
            @Override
            public void onClose(int code, String reason, boolean remote) {
                for (RegisterListener listener : listeners) {
                    ThreadUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRegister(code, reason);
                        }
                    });
                }
            }
        });
    }

    public void addListener(RegisterListener listener) {
        // A listener already in the list (by equals) is not added again, so it is notified once
        // per event.
        if (!listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(RegisterListener listener) {
        this.listeners.remove(listener);
    }
}
