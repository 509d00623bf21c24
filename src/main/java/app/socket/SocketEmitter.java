package app.socket;

import com.web.socket.message.models.Message;

/**
 * Common type of everything registered under a key: message handlers and socket listeners.
 */
public interface SocketEmitter {

    interface Ack {
        void call(Message message);
    }

    /**
     * Takes the full reply text, sent on the socket as is.
     */
    interface MessageAcceptor {
        void accept(String message);
    }

    /**
     * Only handlers are SocketEmitters among these, so they can share the registry with socket
     * listeners.
     */
    interface MessageHandler extends SocketEmitter {
        void handle(Message message, MessageAcceptor acceptor);
    }
}
