/*
 * Runs one door call over the socket signalling channel. It keeps a table of remote clients,
 * drives a PeerConnectionManager to publish local media and consume remote media, and sends each
 * step as a signalling message. Each offer, answer, producer, consume and process message is
 * stored in a resend queue until its matching on...Result method marks it done, and resendPending
 * re-sends whatever is still pending. A main-looper Handler runs listener callbacks and two
 * timeouts: a connect timeout, cleared by markConnected, and a heartbeat timeout, pushed back by
 * resetHeartbeat. release stops the timers, closes all peers and clears state.
 */
package app.signal.door;

import static com.media.rtc.media.door.constant.DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER;
import static com.media.rtc.media.door.constant.DoorCallConstant.DOOR_MESSAGE_TYPE_CONSUME;
import static com.media.rtc.media.door.constant.DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER;
import static com.media.rtc.media.door.constant.DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS;
import static com.media.rtc.media.door.constant.DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER;
import static com.media.rtc.media.door.constant.DoorCallConstant.MEAAGE_TYPE;
import static com.web.socket.message.MessageConstant.RETURN_CPDE_TIME_OUT;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import app.signal.door.message.DoorMessageBuilder;
import app.signal.rtc.PeerConnectionManager;
import app.signal.rtc.PeerSessionBase;
import app.socket.client.MessageSender;

import com.media.rtc.media.door.constant.DoorCallConstant;
import com.media.rtc.media.door.model.ClientDescription;
import com.media.rtc.media.door.model.DoorModel;
import com.media.rtc.media.door.model.ResendModel;
import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.message.MessageConstant;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONException;
import org.webrtc.MediaStream;
import org.webrtc.SessionDescription;

public class DoorCallSession extends PeerSessionBase {
    public String callId;
    public String initiatorId;
    public String localClientId;
    // 通话状态
    private String callState;
    private final DoorCallListener listener;
    /**
     * Remote clients keyed by client id; the local client is never stored. mediaState 1 marks a
     * client's media as ready, and 2 marks that a consume request has been sent.
     */
    private final Hashtable<String, ClientDescription> clients;
    private PeerConnectionManager peerManager;

    /**
     * The outer key is the message type. The inner key is the client the message concerns: the
     * local id for offer, answer and producer, and the remote id for consume and process. Only one
     * entry is kept per type and client.
     */
    private final Hashtable<String, HashMap<String, ResendModel>> resendQueues;
    /**
     * Both timers start at 60 000 ms. resetHeartbeat shortens each later heartbeat wait to 30 000
     * ms.
     */
    private final int timeoutMs = 60 * 1000;
    private final int connectWhat = 1;

    private final int heartbeatWhat = 2;
    private Handler handler;

    {
        callState = DoorCallConstant.CALL_STATE_CALLING;
        clients = new Hashtable<>();
        resendQueues = new Hashtable<>();
        localClientId = MessageSender.getInstance().config.clientId;
        // The handler runs on the main looper, so timeouts and posted listener callbacks run on
        // the main thread. A connect timeout also sends a hang-up to the server; a heartbeat
        // timeout only tells the listener.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                if (msg.what == connectWhat) {
                    sendHangUp();
                    listener.onHangUp(localClientId, RETURN_CPDE_TIME_OUT, "连接超时！");
                } else if (msg.what == heartbeatWhat) {
                    listener.onHangUp(localClientId, RETURN_CPDE_TIME_OUT, "心跳超时！");
                }
                return false;
            }
        });
    }

    public DoorCallSession(Context context, String callId, String initiatorId, String[] clientIds,
                           DoorCallListener listener) {
        // The instance initializer has already run at this point, so localClientId is set.
        peerManager = new PeerConnectionManager(context, this);
        this.callId = callId;
        this.listener = listener;
        this.initiatorId = initiatorId;
        // Example: local id B, initiator A, clientIds {A, B, C} gives clients {A, C}. A is put
        // twice and the Hashtable keeps one entry; B is skipped both times.
        if (!this.localClientId.equals(initiatorId)) {
            clients.put(this.initiatorId, new ClientDescription());
        }
        for (String clientId : clientIds) {
            if (!clientId.equals(this.localClientId)) {
                clients.put(clientId, new ClientDescription());
            }
        }
        // Both timeouts start counting at construction.
        handler.sendEmptyMessageDelayed(connectWhat, timeoutMs);
        handler.sendEmptyMessageDelayed(heartbeatWhat, timeoutMs);
    }

    /**
     * Creates the queue and the entry when they are absent, and raises count by one on an existing
     * entry. In both cases state goes back to 0 (pending) and data is replaced, so only the newest
     * message per type and client is kept.
     */
    private void queueResend(String resendMessageType, String clientId, String message) {
        HashMap<String, ResendModel> queue = resendQueues.get(resendMessageType);
        if (queue == null) {
            queue = new HashMap<>();
        }
        ResendModel resend = queue.get(clientId);
        if (resend == null) {
            resend = new ResendModel();
        } else {
            resend.count++;
        }
        resend.state = 0;
        resend.data = message;
        queue.put(clientId, resend);
        resendQueues.put(resendMessageType, queue);
    }

    /**
     * State 1 means done, so resendPending skips the entry. Unknown types or clients are ignored.
     */
    private void markResent(String resendMessageType, String clientId) {
        HashMap<String, ResendModel> queue = resendQueues.get(resendMessageType);
        if (queue != null) {
            ResendModel resend = queue.get(clientId);
            if (resend != null) {
                resend.state = 1;
            }
        }
    }

    /**
     * The message is sent first and then queued under the local id.
     */
    private void sendOfferMessage(String message) {
        MessageSender.getInstance().send(MEAAGE_TYPE, message);
        queueResend(DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER, this.localClientId, message);
    }

    // 发送sdp
    private void sendProducerOffer(String description) {
        // If building the message fails, the error is logged and nothing is sent or queued.
        try {
            sendProducer(DoorMessageBuilder.producer(this.callId, description));
        } catch (Exception e) {
            LoggerUtils.e("producer:error", e.getMessage(), e);
        }
    }

    private void sendProducer(String message) {
        MessageSender.getInstance().send(MEAAGE_TYPE, message);
        queueResend(DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER, this.localClientId, message);
    }

    private void sendConsume(String toClientId, String message) {
        MessageSender.getInstance().send(MEAAGE_TYPE, message);
        // Queued under the target client, since each remote client gets its own consume request.
        queueResend(DoorCallConstant.DOOR_MESSAGE_TYPE_CONSUME, toClientId, message);
    }

    // 发送sdp
    private void sendConsumeOffer(Peer peer, String description) {
        try {
            // The answer SDP made for a remote peer goes back as a process message addressed to
            // that peer's id.
            sendProcess(peer.id, DoorMessageBuilder.process(this.callId, peer.id, description));
        } catch (Exception e) {
            LoggerUtils.e("consume:error", e.getMessage(), e);
        }
    }

    private void sendProcess(String toClientId, String message) {
        MessageSender.getInstance().send(MEAAGE_TYPE, message);
        queueResend(DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS, toClientId, message);
    }


    @Override
    public void onLocalReady(Peer peer, PeerFactoryHelper helper) {
        // Posted through the main-looper handler, so the listener sees it on the main thread.
        runOnHandler(new Runnable() {
            @Override
            public void run() {
                listener.onLocalCallback(peer, helper);
            }
        });
    }

    @Override
    public void onRemoteStream(Peer peer, MediaStream mediaStream) {
        runOnHandler(new Runnable() {
            @Override
            public void run() {
                listener.onRemoteCallback(peer, mediaStream);
            }
        });
    }

    @Override
    public void onProducerSdp(Peer peer, String description) {
        // Reached when the local peer has created an offer, which is published as a producer
        // message.
        sendProducerOffer(description);
    }

    @Override
    public void onConsumerSdp(Peer peer, String description) {
        // Reached when a peer has answered a consumed offer; the answer is returned as a process
        // message.
        sendConsumeOffer(peer, description);
    }

    public void runOnHandler(Runnable runnable) {
        handler.post(runnable);
    }


    /**
     * Re-sends each entry in every queue whose state is 0. The send methods call queueResend
     * again, which raises count and sets state back to 0, so the entry stays pending until its
     * result method marks it. Answers are rebuilt by sendAnswer rather than taken from the stored
     * data.
     */
    public void resendPending() {
        for (Map.Entry<String, HashMap<String, ResendModel>> entry : resendQueues.entrySet()) {
            HashMap<String, ResendModel> queue = entry.getValue();
            for (Map.Entry<String, ResendModel> resendEntry : queue.entrySet()) {
                if (resendEntry.getValue().state == 0) {
                    resendEntry.getValue().state = 1;
                    if (DOOR_MESSAGE_TYPE_OFFER.equals(entry.getKey())) {
                        sendOfferMessage(resendEntry.getValue().data);
                    } else if (DOOR_MESSAGE_TYPE_ANSWER.equals(entry.getKey())) {
                        sendAnswer();
                    } else if (DOOR_MESSAGE_TYPE_PRODUCER.equals(entry.getKey())) {
                        sendProducer(resendEntry.getValue().data);
                    } else if (DOOR_MESSAGE_TYPE_CONSUME.equals(entry.getKey())) {
                        sendConsume(resendEntry.getKey(), resendEntry.getValue().data);
                    } else if (DOOR_MESSAGE_TYPE_PROCESS.equals(entry.getKey())) {
                        sendProcess(resendEntry.getKey(), resendEntry.getValue().data);
                    }
                }
            }
        }
    }


    public void resetHeartbeat() {
        handler.removeMessages(heartbeatWhat);
        // Example: timeoutMs / 2 = 30 000 ms, half the first heartbeat wait set in the
        // constructor.
        handler.sendEmptyMessageDelayed(heartbeatWhat, timeoutMs / 2);
    }

    public void sendOffer(String description) {
        try {
            // The offer names every remote client currently in clients.
            String[] clientIds = clients.keySet().toArray(new String[0]);
            sendOfferMessage(DoorMessageBuilder.offer(this.callId, description, clientIds));
        } catch (Exception e) {
            LoggerUtils.e("error", e.getMessage(), e);
        }
    }

    /**
     * Any result, success or failure, stops the offer from being resent. A failure code hangs up,
     * using the server's code and data as the message.
     */
    public void onOfferResult(DoorModel message) {
        markResent(DOOR_MESSAGE_TYPE_OFFER, localClientId);
        if (message.code != MessageConstant.RETURN_CPDE_SUCCESS) {
            LoggerUtils.e("call", message.code + ":" + message.data);
            runOnHandler(() -> listener.onHangUp(localClientId, message.code, message.data));
        }
    }

    public void sendAnswer() {
        try {
            String answerMessage = DoorMessageBuilder.answer(this.callId);
            MessageSender.getInstance().send(MEAAGE_TYPE, answerMessage);
            queueResend(DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER, localClientId, answerMessage);
        } catch (Exception e) {
            LoggerUtils.e("answer:error", e.getMessage(), e);
        }
    }

    public void connectIfInitiator() {
        // Only the initiator counts as connected here. Other clients reach markConnected through a
        // successful answer result.
        if (this.initiatorId.equals(this.localClientId)) {
            markConnected();
        }
    }

    public void onAnswerResult(DoorModel message) {
        // Any answer result stops resending; only success stops the connect timeout.
        markResent(DOOR_MESSAGE_TYPE_ANSWER, localClientId);
        if (message.code == MessageConstant.RETURN_CPDE_SUCCESS) {
            markConnected();
        }
    }

    // 创建本地推流
    public void startLocalCall(boolean video) throws Exception {
        peerManager.startCall(this.localClientId, video);
    }

    // 标记该客户端媒体已就绪
    public void markMediaReady(String clientId) {
        // Empty ids and unknown clients are ignored. Marking a client ready is what lets
        // startConsume request its media.
        if (!StringUtils.isEmpty(clientId)) {
            ClientDescription client = clients.get(clientId);
            if (client != null) {
                client.mediaState = 1;
            }
        }
    }


    public void onProducerResult(DoorModel message) {
        // On success, the returned data is the server's answer SDP for the local producer peer.
        // Failures are only logged, and the entry still counts as done.
        markResent(DOOR_MESSAGE_TYPE_PRODUCER, localClientId);
        try {
            if (message.code == MessageConstant.RETURN_CPDE_SUCCESS) {
                peerManager.setRemoteDescription(this.localClientId,
                        new SessionDescription(SessionDescription.Type.ANSWER, message.data));
            } else {
                LoggerUtils.e("producer", message.code + ":" + message.data);
            }
        } catch (Exception e) {
            LoggerUtils.e("producer:error", e.getMessage(), e);
        }
    }

    public void startConsume(String toClientId) throws JSONException {
        // An empty id means every ready client. Each chosen client moves from state 1 to 2 so it
        // is not requested twice. Its old peer is removed first, so the offer in the consume
        // result builds a fresh peer.
        if (!StringUtils.isEmpty(toClientId)) {
            ClientDescription client = clients.get(toClientId);
            if (client != null && client.mediaState == 1) {
                peerManager.removePeer(toClientId);
                client.mediaState = 2;
                String message = DoorMessageBuilder.consume(callId, toClientId);
                sendConsume(toClientId, message);
            }
        } else {
            for (String clientId : clients.keySet()) {
                ClientDescription client = clients.get(clientId);
                if (client != null && client.mediaState == 1) {
                    peerManager.removePeer(clientId);
                    client.mediaState = 2;
                    String message = DoorMessageBuilder.consume(callId, clientId);
                    sendConsume(clientId, message);
                }
            }
        }
    }

    public void onConsumeResult(DoorModel message) {
        // A successful result carries the remote client's offer SDP. handleOffer applies it and
        // creates an answer, which comes back through onConsumerSdp as a process message.
        markResent(DOOR_MESSAGE_TYPE_CONSUME, message.clientId);
        try {
            if (message.code == MessageConstant.RETURN_CPDE_SUCCESS) {
                peerManager.handleOffer(message.clientId, message.data);
            } else {
                LoggerUtils.e("consume:error", message.code + ":" + message.data);
            }
        } catch (Exception e) {
            LoggerUtils.e("consume:error", e.getMessage(), e);
        }
    }

    public void onProcessResult(DoorModel message) {
        markResent(DOOR_MESSAGE_TYPE_PROCESS, message.clientId);
        if (message.code != MessageConstant.RETURN_CPDE_SUCCESS) {
            LoggerUtils.e("process", message.code + ":" + message.data);
        }
    }


    public void markConnected() {
        // Only the connect timeout is cancelled; the heartbeat timeout keeps running.
        handler.removeMessages(connectWhat);
        this.callState = DoorCallConstant.CALL_STATE_CONNECT;
    }


    public void sendHangUp() {
        try {
            String message = DoorMessageBuilder.hangUp(this.callId);
            MessageSender.getInstance().send(MEAAGE_TYPE, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 移除客户端
    public void removeClient(DoorModel message) {
        try {
            // A message naming the local id is ignored, so the local peer stays.
            if (!message.clientId.equals(this.localClientId)) {
                peerManager.removePeer(message.clientId);
                clients.remove(message.clientId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void release() {
        // Timers and queued callbacks are dropped before the handler is cleared, so no timeout
        // fires afterwards.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        if (peerManager != null) {
            peerManager.closeAll();
        }
        peerManager = null;
        clients.clear();
        resendQueues.clear();
        // The base release unregisters this session and destroys the shared factory once no
        // sessions remain.
        super.release();
    }
}
