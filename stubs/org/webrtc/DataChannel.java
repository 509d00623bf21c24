/* Stand-in for the WebRTC native library: a data channel that opens at once and carries nothing. */
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {}

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    /**
     * Starts OPEN with no notice; in the WebRTC library a channel starts CONNECTING and reports
     * OPEN through onStateChange.
     */
    private State state = State.OPEN;
    private Observer observer;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public synchronized State state() {
        return state;
    }

    /**
     * Always 0; the library reports bytes still queued.
     */
    public long bufferedAmount() {
        return 0;
    }

    public synchronized void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public synchronized void unregisterObserver() {
        observer = null;
    }

    public void close() {
        Observer toTell;
        synchronized (this) {
            if (state == State.CLOSED) {
                return;
            }
            state = State.CLOSED;
            toTell = observer;
        }
        if (toTell != null) {
            toTell.onStateChange();
        }
    }

    public synchronized void dispose() {
        state = State.CLOSED;
        observer = null;
    }
}
