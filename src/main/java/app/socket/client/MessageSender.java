/*
 * Holds at most one WebSocket to the signalling server, opened by start and closed by stop, and
 * sends the client id as a clientId handshake header. send wraps outgoing data with
 * MessageUtils.createRequest and the configured client id. Incoming text is parsed, and only
 * requests are dispatched, by their method, to the handler registered with addHandler. A handler
 * replies through the MessageAcceptor it is given, which writes to the socket only when the
 * request carried an id. Open and close events go to every listener registered with on under
 * "connection" or "close".
 */
package app.socket.client;

import app.socket.SocketEmitter;
import app.socket.SocketEmitter.MessageAcceptor;
import app.socket.SocketEmitter.MessageHandler;
import app.socket.client.callback.SocketCallbacks;

import com.web.socket.message.MessageConstant;
import com.web.socket.message.MessageUtils;
import com.web.socket.message.models.Message;
import com.web.socket.message.models.ReceiveMessage;
import com.web.socket.utils.ListenerUtils;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;

import java.net.URI;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signalling connection: one WebSocket to the server, carrying requests in the message
 * envelope. There is no automatic reconnect; start again to reconnect.
 */
public class MessageSender {
    private final String logTag = MessageSender.class.getSimpleName();

    public static class Config {
        public String url;
        public String clientId;
    }

    /**
     * Set by start and read by send. RoomSession also reads the local client id from it.
     */
    public final Config config = new Config();

    /**
     * Replaced by each start and null after stop.
     */
    private WebSocketClient client;
    // One handler for each method; a later one replaces it.
    private final Hashtable<String, SocketEmitter> handlers = new Hashtable<>();
    // Every listener of an event; each on() adds one more.
    private final Hashtable<String, List<SocketEmitter>> listeners = new Hashtable<>();

    public static class InstanceHolder {
        private static final MessageSender instance = new MessageSender();

        private InstanceHolder() {}

        public static MessageSender getInstance() {
            return instance;
        }
    }

    public static MessageSender getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Closes any earlier socket, then connects to url as clientId, named in the opening handshake.
     */
    public void start(String url, String clientId) {
        // The earlier socket is closed first, and its close still reaches the "close" listeners.
        stop();
        config.url = url;
        config.clientId = clientId;
        // Map.of rejects null values, so clientId must not be null. URI.create throws on a
        // malformed url.
        client = new WebSocketClient(URI.create(url), Map.of("clientId", clientId)) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                // Each listener under "connection" is cast to OpenListener, so a listener of any
                // other type there throws ClassCastException.
                for (SocketEmitter listener : listeners("connection")) {
                    ((SocketCallbacks.OpenListener) listener).onOpen(handshakedata);
                }
            }

            @Override
            public void onMessage(String message) {
                handleReceived(this, message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                for (SocketEmitter listener : listeners("close")) {
                    ((SocketCallbacks.CloseListener) listener).onClose(code, reason, remote);
                }
            }

            @Override
            public void onError(Exception ex) {
                LoggerUtils.e(logTag, "连接错误！", ex);
            }
        };
        // connect returns at once and the socket opens later on the client's own thread. Until
        // then, send drops every message.
        client.connect();
    }

    public void stop() {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    /**
     * Without an open socket the message is logged and dropped; callers keep their own resends.
     */
    public void send(String type, String data) {
        // The field is read once into a local, so a stop on another thread cannot null it between
        // the check and the send.
        WebSocketClient socket = client;
        if (socket == null || !socket.isOpen()) {
            LoggerUtils.w(logTag, "未连接，消息丢弃【" + type + "】");
            return;
        }
        socket.send(MessageUtils.createRequest(null, type, config.clientId, data));
    }

    public void addHandler(String type, MessageHandler handler) {
        handlers.put(type, handler);
    }

    public void on(String event, SocketEmitter listener) {
        listeners(event).add(listener);
    }

    private List<SocketEmitter> listeners(String event) {
        // Creates the list on first use, so on() works before start. CopyOnWriteArrayList lets
        // listeners be added while the socket thread is iterating.
        return listeners.computeIfAbsent(event, key -> new CopyOnWriteArrayList<>());
    }

    private void handleReceived(WebSocketClient socket, String text) {
        try {
            JSONObject json = new JSONObject(text);
            ReceiveMessage msg = new ReceiveMessage();
            if (json.has("id"))
                msg.id = json.getString("id");
            // A missing type or text that is not JSON throws JSONException, which is caught below
            // and logged.
            msg.type = json.getInt("type");
            if (json.has("data"))
                msg.data = json.getString("data");
            // Anything that is not a request, such as a response, is dropped without a log.
            if (MessageConstant.MESSAGE_TYPE_REQUEST != msg.type) {
                return;
            }
            String cmd = json.getString("method");
            MessageHandler handler = ListenerUtils.getListener(MessageHandler.class, cmd, handlers);
            if (handler == null) {
                LoggerUtils.e(logTag, "消息处理错误，没有订阅【" + cmd + "】");
                return;
            }
            MessageAcceptor acceptor = new MessageAcceptor() {
                @Override
                public void accept(String request) {
                    // Notifications without an id get no reply. The acceptor holds this socket, so
                    // a reply made after a restart is not sent on the new socket.
                    if (!StringUtils.isEmpty(msg.id) && socket.isOpen()) {
                        // 需要回复消息
                        socket.send(request);
                    }
                }
            };
            // The handler runs on the socket's receiving thread, so any main-looper work has to be
            // posted from there.
            handler.handle(new Message(msg.id, msg.data), acceptor);
        } catch (JSONException e) {
            LoggerUtils.e(logTag, "消息处理错误！" + text, e);
        }
    }
}
