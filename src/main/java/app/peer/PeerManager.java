/*
 * Keeps one WebRTC Peer per producer id, all built from a single PeerConnectionFactory obtained
 * from PeerFactoryHelper when the manager is constructed. createPeer disposes and replaces any
 * peer already stored under the id. removePeer disposes and drops one entry, and disposeAll
 * disposes every peer and empties the map.
 */
package app.peer;

import android.content.Context;

import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;
import com.media.rtc.webrtc.peer.i.PeerConnectionEvents;
import com.web.socket.utils.LoggerUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

public class PeerManager {

    private static final String logTag = "a";

    private final Context context;
    private final PeerConnectionFactory factory;
    private final Map<String, Peer> peers = new HashMap<>();

    public PeerManager(Context context) {
        this.context = context;
        // May be null; createPeer then only logs and creates nothing.
        this.factory = PeerFactoryHelper.instance().factory(context);
    }

    public void createPeer(String producerId, PeerConnectionEvents events, List<PeerConnection.IceServer> servers) {
        if (factory == null) {
            LoggerUtils.e(logTag, "Peerconnection factory is not created");
            return;
        }
        // A peer already held under this id is disposed before its replacement is created.
        removePeer(producerId);
        Peer peer = new Peer(context, producerId, factory, events, servers);
        // Keyed by peer.id, which is the producerId.
        peers.put(peer.id, peer);
    }

    public Peer getPeer(String producerId) {
        return peers.get(producerId);
    }

    /**
     * An id with no stored peer disposes nothing, and the map remove has no effect.
     */
    public void removePeer(String producerId) {
        Peer peer = getPeer(producerId);
        if (peer != null) {
            peer.dispose();
        }
        peers.remove(producerId);
    }

    public void disposeAll() {
        for (Peer peer : peers.values()) {
            peer.dispose();
        }
        peers.clear();
    }
}
