/*
 * Tracks the local client's stay in one room. It sends join, consume, leave and SDP messages
 * through MessageSender, keeps a table of the other members and their media state, and passes
 * server answers to PeerConnectionManager. Server room messages are handed in through the public
 * on methods. onProducer marks a member as producing, and consume goes ahead only for such a
 * member. Peer events come back through the PeerSessionBase overrides, which either send SDP to
 * the server or post media callbacks to the main looper. A main-looper Handler runs the heartbeat
 * timeout: start arms it, onHeartbeat re-arms it, and close cancels it.
 */
package app.rtc.core.media.room;

import static com.web.socket.message.MessageConstant.RETURN_CPDE_SUCCESS;
import static com.web.socket.message.MessageConstant.RETURN_CPDE_TIME_OUT;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.room.message.RoomMessages;
import app.signal.rtc.PeerConnectionManager;
import app.signal.rtc.PeerSessionBase;
import app.socket.client.MessageSender;

import com.media.rtc.media.door.model.ClientDescription;
import com.media.rtc.media.room.constant.RoomCallConstant;
import com.media.rtc.media.room.model.RoomModel;
import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.utils.LoggerUtils;

import java.util.Hashtable;

import org.json.JSONException;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

/**
 * One stay in one room: the other members and whether they produce, the media signalling
 * exchange, and the heartbeat timeout.
 */
public class RoomSession extends PeerSessionBase {
    private final String logTag = RoomSession.class.getSimpleName();

    public String roomId;
    public String localClientId;
    /**
     * Hears onLeave both from leave() and from the heartbeat timeout.
     */
    private final RoomCallback callback;
    // mediaState 1 means the member produces; 2 means a consume request has been sent.
    private final Hashtable<String, ClientDescription> clients = new Hashtable<>();
    private final PeerConnectionManager peerManager;

    private final int timeoutMs = 60 * 1000;
    /**
     * Marks the timeout message, so removeMessages cancels only that message.
     */
    private final int heartbeatWhat = 2;
    private final Handler handler;

    public RoomSession(Context context, String roomId, RoomCallback callback) {
        this.roomId = roomId;
        this.callback = callback;
        // Read once from MessageSender's config, so MessageSender.start must already have run.
        // This id is never added to clients.
        this.localClientId = MessageSender.getInstance().config.clientId;
        this.peerManager = new PeerConnectionManager(context, this);
        // The handler only reports the timeout through onLeave. Nothing here closes the session or
        // removes peers.
        this.handler = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == heartbeatWhat) {
                this.callback.onLeave(localClientId, RETURN_CPDE_TIME_OUT, "心跳超时！");
            }
            return false;
        });
    }

    private void send(String message) {
        MessageSender.getInstance().send(RoomCallConstant.MEAAGE_TYPE, message);
    }

    /**
     * Sends the join; the heartbeat timer starts at 60 s and each heartbeat re-arms it at 30 s.
     */
    public void start() throws JSONException {
        send(RoomMessages.joinMessage(roomId));
        // If no heartbeat comes within 60 s of the join, the timeout message fires.
        handler.sendEmptyMessageDelayed(heartbeatWhat, timeoutMs);
    }

    // 创建本地推流
    public void produce(boolean video) throws Exception {
        peerManager.startCall(localClientId, video);
    }

    /**
     * Only a member that has announced a producer is consumed; its old peer is dropped first.
     */
    public void consume(String clientId) throws JSONException {
        ClientDescription client = clients.get(clientId);
        // Only state 0 is refused. A member already at 2 passes, so calling consume again sends
        // the request again.
        if (client == null || client.mediaState == 0) {
            LoggerUtils.e(logTag, "没有推流，无法消费【" + clientId + "】");
            return;
        }
        // The old peer is removed before the request goes out, so no peer from an earlier consume
        // is left when the new offer arrives.
        peerManager.removePeer(clientId);
        client.mediaState = 2;
        send(RoomMessages.consumeMessage(roomId, clientId));
    }

    public void leave() {
        try {
            send(RoomMessages.leaveMessage(roomId));
        } catch (JSONException e) {
            LoggerUtils.e(logTag, e.getMessage(), e);
        }
        // Reports success even when the leave message could not be built, or when MessageSender
        // dropped it for lack of an open socket.
        callback.onLeave(localClientId, RETURN_CPDE_SUCCESS, null);
    }

    private void addClient(String clientId) {
        // Skips null, the local id and members already known, so a repeated join does not reset a
        // member's mediaState.
        if (clientId != null && !clientId.equals(localClientId) && !clients.containsKey(clientId)) {
            clients.put(clientId, new ClientDescription());
        }
    }

    public void onJoin(RoomModel model) {
        addClient(model.clientId);
    }

    public void onJoinAck(RoomModel model) {
        // A failed join ack, or one without a member list, adds nobody.
        if (model.code != RETURN_CPDE_SUCCESS || model.clientIds == null) {
            return;
        }
        for (String clientId : model.clientIds) {
            addClient(clientId);
        }
    }

    public void onProducer(String clientId) {
        // addClient runs first, so a producer announced before its join is still recorded. The
        // local client's own announcement finds no entry and changes nothing.
        addClient(clientId);
        ClientDescription client = clients.get(clientId);
        if (client != null) {
            client.mediaState = 1;
        }
    }

    /**
     * On success the server data is the SDP answer for the local sending peer.
     */
    public void onProducerAck(RoomModel model) {
        if (model.code == RETURN_CPDE_SUCCESS) {
            // The answer goes to the peer keyed by localClientId, which is the one produce
            // started.
            peerManager.setRemoteDescription(localClientId,
                    new SessionDescription(SessionDescription.Type.ANSWER, model.data));
        } else {
            LoggerUtils.e(logTag, "producer:" + model.code + ":" + model.data);
        }
    }

    /**
     * On success the server data is the producer's offer, answered through a receive-only peer.
     */
    public void onConsumeAck(RoomModel model) {
        if (model.code == RETURN_CPDE_SUCCESS) {
            // The offer goes to the peer keyed by the producer's client id.
            peerManager.handleOffer(model.clientId, model.data);
        } else {
            LoggerUtils.e(logTag, "consume:" + model.code + ":" + model.data);
        }
    }

    public void onProcessAck(RoomModel model) {
        if (model.code != RETURN_CPDE_SUCCESS) {
            LoggerUtils.e(logTag, "process:" + model.code + ":" + model.data);
        }
    }

    public void onLeave(RoomModel model) {
        if (model.clientId != null) {
            // The member's entry is dropped with its peer, so a later consume for that id is
            // refused until a new producer announcement arrives.
            peerManager.removePeer(model.clientId);
            clients.remove(model.clientId);
        }
    }

    public void onHeartbeat() {
        // Removing the pending message first keeps at most one timeout queued.
        handler.removeMessages(heartbeatWhat);
        handler.sendEmptyMessageDelayed(heartbeatWhat, timeoutMs / 2);
    }

    /**
     * The socket opened again, so the server no longer knows this client: join again.
     */
    public void onRegistered() {
        try {
            // Members and peers are kept, and the heartbeat timer is not re-armed here.
            send(RoomMessages.joinMessage(roomId));
        } catch (JSONException e) {
            LoggerUtils.e(logTag, e.getMessage(), e);
        }
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public void onLocalReady(Peer peer, PeerFactoryHelper helper) {
        // Posted so listeners run on the main looper, whatever thread raised the peer event.
        post(() -> callback.onLocalCallback(peer, helper));
    }

    @Override
    public void onRemoteStream(Peer peer, MediaStream mediaStream) {
        post(() -> callback.onRemoteCallback(peer, mediaStream));
    }

    @Override
    public void onProducerSdp(Peer peer, String description) {
        try {
            // The local offer SDP goes out as a producer message. The answer comes back in
            // onProducerAck.
            send(RoomMessages.producerMessage(roomId, description));
        } catch (JSONException e) {
            LoggerUtils.e(logTag, e.getMessage(), e);
        }
    }

    @Override
    public void onConsumerSdp(Peer peer, String description) {
        try {
            // peer.id names the producer being consumed. The server's reply arrives in
            // onProcessAck.
            send(RoomMessages.processMessage(roomId, peer.id, description));
        } catch (JSONException e) {
            LoggerUtils.e(logTag, e.getMessage(), e);
        }
    }

    public void close() {
        // The null token removes every pending message, including the timeout, so a closed session
        // never reports a heartbeat timeout.
        handler.removeCallbacksAndMessages(null);
        peerManager.closeAll();
        clients.clear();
        super.release();
    }
}
