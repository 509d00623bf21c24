/*
 * Creates one data channel labelled "data", with default settings, on the connection when enabled.
 * It attaches a logging observer and closes the channel on dispose.
 */
package com.media.rtc.webrtc.peer.channel;

import app.rtc.core.peer.config.RtcConfig;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

/**
 * The connection's own data channel, made only when RtcConfig's dataChannel is enabled.
 */
public class WebrtcDataChannel {
    /**
     * Null when the feature is disabled or after dispose, so a repeated dispose does nothing.
     */
    private DataChannel dataChannel;

    public void init(PeerConnection peerConnection) {
        if (!RtcConfig.getInstance().dataChannel.enabled) {
            return;
        }
        dataChannel = peerConnection.createDataChannel("data", new DataChannel.Init());
        dataChannel.registerObserver(new DataChannelObserver(dataChannel));
    }

    public void dispose() {
        if (dataChannel != null) {
            dataChannel.close();
            dataChannel = null;
        }
    }
}
