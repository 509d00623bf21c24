/*
 * Listener types for the two socket events. MessageSender casts each listener under "connection"
 * to OpenListener and each under "close" to CloseListener.
 */
package app.socket.client.callback;

import app.socket.SocketEmitter;

import org.java_websocket.handshake.ServerHandshake;

/**
 * Socket events that MessageSender.on delivers: "connection" and "close".
 */
public class SocketCallbacks {

    public interface OpenListener extends SocketEmitter {
        void onOpen(ServerHandshake handshakeData);
    }

    public interface CloseListener extends SocketEmitter {
        void onClose(int code, String reason, boolean remote);
    }
}
