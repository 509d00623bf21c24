/*
 * Observer that only logs. Each callback writes the channel's label together with its buffered
 * amount, its state, or the received message decoded as UTF-8 text.
 */
package com.media.rtc.webrtc.peer.channel;

import com.web.socket.utils.LoggerUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.webrtc.DataChannel;

/**
 * Logs a data channel's state and buffered amount, and each message it receives as text.
 */
public class DataChannelObserver implements DataChannel.Observer {
    private static final String TAG = "DataChannel";

    private final DataChannel dataChannel;

    public DataChannelObserver(DataChannel dataChannel) {
        this.dataChannel = dataChannel;
    }

    @Override
    public void onBufferedAmountChange(long previousAmount) {
        // previousAmount is ignored; the current amount is read from the channel instead.
        LoggerUtils.d(TAG, "Data channel buffered amount changed: " + dataChannel.label() + ": "
                + dataChannel.bufferedAmount());
    }

    @Override
    public void onStateChange() {
        LoggerUtils.d(TAG, "Data channel state changed: " + dataChannel.label() + ": " + dataChannel.state());
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        ByteBuffer data = buffer.data;
        // Copies exactly the remaining bytes. Reading moves the buffer's position to its end.
        // Bytes that are not valid UTF-8 are replaced when decoded.
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        LoggerUtils.d(TAG, "Got msg: " + new String(bytes, StandardCharsets.UTF_8) + " over " + dataChannel.label());
    }
}
