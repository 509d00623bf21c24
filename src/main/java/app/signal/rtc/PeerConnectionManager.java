/*
 * Links a session to its WebRTC peers. It creates peers keyed by client id in a PeerManager, feeds
 * them SDP and ICE data, and turns their events into PeerSessionBase callbacks. startCall
 * publishes local media by creating an offer, and handleOffer answers a remote offer. The
 * resulting local descriptions come back through onLocalDescription, which passes offers to
 * onProducerSdp and answers to onConsumerSdp. Only remote streams with video are passed on,
 * through onRemoteStream.
 */
package app.signal.rtc;

import android.content.Context;

import app.peer.PeerManager;

import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;
import com.media.rtc.webrtc.peer.i.PeerConnectionEvents;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public class PeerConnectionManager implements PeerConnectionEvents {
    /**
     * When false, which the two-argument constructor sets, peers get no ICE servers and answering
     * peers add no local track.
     */
    private final boolean p2p;
    private final PeerSessionBase callback;
    private final PeerManager peers;

    public PeerConnectionManager(Context context, PeerSessionBase callback) {
        this(context, callback, false);
    }

    public PeerConnectionManager(Context context, PeerSessionBase callback, boolean p2p) {
        this.callback = callback;
        this.peers = new PeerManager(context);
        this.p2p = p2p;
    }

    /**
     * Two public STUN servers, used only in p2p mode.
     */
    private List<PeerConnection.IceServer> createIceServers() {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:23.21.150.121").createIceServer());
        return iceServers;
    }

    /**
     * An existing peer for the id is reused without adding tracks again or calling onLocalReady. A
     * new offer is created either way, and its SDP arrives later in onLocalDescription.
     */
    public void startCall(String id, boolean video) throws Exception {
        Peer peer = peers.getPeer(id);
        if (peer == null) {
            peers.createPeer(id, this, p2p ? createIceServers() : new ArrayList<>());
            peer = peers.getPeer(id);
            PeerFactoryHelper.instance().addLocalTrack(peer.peerConnection,
                    peer.id, video);
            callback.onLocalReady(peer, PeerFactoryHelper.instance());
        }
        peer.createOffer();
    }

    /**
     * Creates the peer on first use, and only in p2p mode also adds local audio and video. The
     * remote offer is set before createAnswer, so the answer can be built from it.
     */
    public void handleOffer(String id, String sdp) {
        Peer peer = peers.getPeer(id);
        if (peer == null) {
            peers.createPeer(id, this, p2p ? createIceServers() : new ArrayList<>());
            peer = peers.getPeer(id);
            if (p2p) {
                PeerFactoryHelper.instance().addLocalTrack(peer.peerConnection,
                        peer.id, true);
                callback.onLocalReady(peer, PeerFactoryHelper.instance());
            }
        }
        peer.setRemoteDescription(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        peer.createAnswer();
    }

    /**
     * Unknown ids are ignored without error; addIceCandidate does the same.
     */
    public void setRemoteDescription(String id, SessionDescription sessionDescription) {
        Peer peer = peers.getPeer(id);
        if (peer == null) {
            return;
        }
        peer.setRemoteDescription(sessionDescription);
    }

    public void addIceCandidate(String id, IceCandidate iceCandidate) {
        Peer peer = peers.getPeer(id);
        if (peer == null) {
            return;
        }
        peer.addRemoteIceCandidate(iceCandidate);
    }


    @Override
    public void onLocalDescription(Peer peer, SessionDescription localDescription) {
        // Offers come from startCall and answers from handleOffer, so the description type picks
        // the producer or consumer callback.
        if (localDescription.type == SessionDescription.Type.OFFER) {
            callback.onProducerSdp(peer, localDescription.description);
        } else if (localDescription.type == SessionDescription.Type.ANSWER) {
            callback.onConsumerSdp(peer, localDescription.description);
        }
    }

    @Override
    public void onIceCandidate(Peer peer, IceCandidate iceCandidate) {
        callback.onIceCandidate(peer, iceCandidate);
    }

    @Override
    public void onIceCandidatesRemoved(Peer peer, IceCandidate[] iceCandidates) {

    }

    @Override
    public void onIceConnected(Peer peer) {

    }

    @Override
    public void onIceDisconnected(Peer peer) {

    }

    @Override
    public void onConnected(Peer peer) {

    }

    @Override
    public void onDisconnected(Peer peer) {

    }

    @Override
    public void onPeerConnectionClosed(Peer peer) {
    }

    @Override
    public void onPeerConnectionStatsReady(Peer peer, StatsReport[] reports) {

    }

    @Override
    public void onPeerConnectionError(Peer peer, String description) {

    }


    @Override
    public void onMediaStreamCallback(MediaStream mediaStream, Peer peer) {
        // Streams with any video track go to the session. Audio-only streams are not forwarded,
        // and one with the id "probator" has its first audio track disabled.
        if (mediaStream.videoTracks.size() > 0) {
            callback.onRemoteStream(peer, mediaStream);
        } else if (mediaStream.audioTracks.size() > 0) {
            if ("probator".equals(mediaStream.getId())) {
                mediaStream.audioTracks.get(0).setEnabled(false);
            }
        }
    }

    public void removePeer(String clientId) {
        // DoorCallSession calls this before a consume, so the next offer for that client builds a
        // fresh peer.
        this.peers.removePeer(clientId);
    }

    public void closeAll() {
        this.peers.disposeAll();
    }
}
