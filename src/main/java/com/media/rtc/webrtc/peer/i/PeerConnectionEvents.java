/*
 * Callback contract from a Peer to its owner. It covers the local description, ICE candidates,
 * connection state changes, stats, errors and received media streams.
 */
package com.media.rtc.webrtc.peer.i;

import com.media.rtc.webrtc.peer.Peer;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

/**
 * Events a Peer raises toward its owner.
 */
public interface PeerConnectionEvents {

    void onLocalDescription(Peer peer, SessionDescription localDescription);

    void onIceCandidate(Peer peer, IceCandidate iceCandidate);

    void onIceCandidatesRemoved(Peer peer, IceCandidate[] iceCandidates);

    void onIceConnected(Peer peer);

    void onIceDisconnected(Peer peer);

    void onConnected(Peer peer);

    void onDisconnected(Peer peer);

    void onPeerConnectionClosed(Peer peer);

    void onPeerConnectionStatsReady(Peer peer, StatsReport[] reports);

    void onPeerConnectionError(Peer peer, String description);

    /**
     * Unlike the other events, the stream comes first and the peer second.
     */
    void onMediaStreamCallback(MediaStream mediaStream, Peer peer);
}
