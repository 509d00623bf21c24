package com.web.socket.utils;

import app.socket.SocketEmitter;

import java.util.Map;

public class ListenerUtils {

    /**
     * The entry under key when it is of the given type, otherwise null.
     */
    public static <T> T getListener(Class<T> type, String key, Map<String, ? extends SocketEmitter> map) {
        SocketEmitter emitter = map.get(key);
        // isInstance is false for null, so a missing key and a wrong type both give null.
        return type.isInstance(emitter) ? type.cast(emitter) : null;
    }
}
