/*
 * Acts as the app-wide controller for a single audio/video room: it routes room signaling messages
 * from the socket to one active RoomSession and passes each resulting state change on to the
 * registered RoomListeners. init must run first to store the context and hook a registration
 * listener and a handler for the room message type; join then creates and starts the session, and
 * producer, consume, leave and release forward to it. Incoming messages go through handleCall,
 * which checks that the roomId matches the current session before passing them on and posting
 * listener callbacks through the session. Media callbacks from the session reach listeners
 * directly on the calling thread, and a session-reported leave also tears the session down.
 */
package com.media.rtc.media.room;

import android.content.Context;

import app.signal.RegisterListenerManager;
import app.rtc.core.media.room.RoomCallback;
import app.rtc.core.media.room.RoomSession;
import app.room.message.RoomMessages;
import app.socket.SocketEmitter;
import app.socket.client.MessageSender;

import com.media.rtc.listener.RegisterListener;
import com.media.rtc.media.room.constant.RoomCallConstant;
import com.media.rtc.media.room.listener.RoomListener;
import com.media.rtc.media.room.listener.state.RoomState;
import com.media.rtc.media.room.model.RoomModel;
import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.message.MessageConstant;
import com.web.socket.message.models.Message;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.webrtc.MediaStream;

/**
 * 单房间音限话
 */
public class RoomCall implements RoomCallback {
    /**
     * Stored by init and handed to every RoomSession that join creates; if join runs before init,
     * the session receives null.
     */
    private Context context;
    /**
     * The active session, or null when not in a room. Its roomId filters every incoming message;
     * join sets it and release clears it.
     */
    public RoomSession handleRoomCall;


    /**
     * Holder idiom: the instance is built when the holder class is first loaded, which the JVM
     * does once and thread-safely.
     */
    public static class InstanceHolder {
        private static final RoomCall instance = new RoomCall();

        private InstanceHolder() {}

        public static RoomCall getInstance() {
            return InstanceHolder.instance;
        }
    }

    public static RoomCall instance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Replies on the same socket message type the handler listens on, with code telling the peer
     * whether the request was accepted; data may be null. A JSONException from building the
     * message propagates to handleCall's catch.
     */
    private void sendAck(String roomId, String messageType, int code, String data) throws JSONException {
        MessageSender.getInstance().send(RoomCallConstant.MEAAGE_TYPE,
                RoomMessages.createMessage(roomId, messageType, code, data));
    }

    /**
     * Requests (join, producer, heartbeat) are always answered: success when the roomId matches
     * the session, otherwise busy or non-exist. Acks (join, producer, consume, process) and leave
     * are dropped without reply when they don't match. For example, a join for room "A" while the
     * session is in "B" gets JOIN_ACK with RETURN_CODE_BUSY, and listeners hear nothing.
     */
    private void handleCall(Message message) {
        try {
            RoomModel entity = RoomMessages.toRoomModel(message);
            if (RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN.equals(entity.type)) {//加入房间消息
                if (handleRoomCall != null && handleRoomCall.roomId.equals(entity.roomId)) {
                    // The session is updated before the ack is sent and before listeners are
                    // notified.
                    handleRoomCall.onJoin(entity);

                    sendAck(entity.roomId,
                            RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN_ACK,
                            MessageConstant.RETURN_CPDE_SUCCESS, null);

                    // Each listener gets its own Join state, handed to the session's post rather
                    // than called inline.
                    for (RoomListener listener : listeners) {
                        handleRoomCall.post(() -> listener.onRoomListener(new RoomState.Join(entity.clientId,entity.data)));
                    }
                } else {
                    sendAck(entity.roomId,
                            RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN_ACK,
                            MessageConstant.RETURN_CODE_BUSY, null);
                }
            } else if (RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN_ACK.equals(entity.type)) {
                //加入返回
                if (handleRoomCall == null || !handleRoomCall.roomId.equals(entity.roomId)) return;
                handleRoomCall.onJoinAck(entity);
                for (RoomListener listener : listeners) {
                    handleRoomCall.post(() -> listener.onRoomListener(new RoomState.JoinAck(entity.code,entity.data)));
                }

            } else if (RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER_ACK.equals(entity.type)) {
                //生产通知确认返回
                if (handleRoomCall == null || !handleRoomCall.roomId.equals(entity.roomId)) return;
                handleRoomCall.onProducerAck(entity);
                for (RoomListener listener : listeners) {
                    handleRoomCall.post(() -> listener.onRoomListener(new RoomState.ProducerAck(entity.code,entity.data)));
                }
            } else if (RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER.equals(entity.type)) {//远程生产
                if (handleRoomCall != null && handleRoomCall.roomId.equals(entity.roomId)) {
                    // Only the clientId goes to the session, and it is echoed back as the ack's
                    // data so the sender can tell which producer was accepted.
                    handleRoomCall.onProducer(entity.clientId);

                    sendAck(entity.roomId,
                            RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER_ACK,
                            MessageConstant.RETURN_CPDE_SUCCESS, entity.clientId);
                    for (RoomListener listener : listeners) {
                        handleRoomCall.post(() -> listener.onRoomListener(new RoomState.Producer(entity.clientId)));
                    }
                } else {//不存在
                    sendAck(entity.roomId, RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER_ACK,
                            MessageConstant.RETURN_CPDE_NON_EXIST, null);
                }
            } else if (RoomCallConstant.ROOM_MESSAGE_TYPE_CONSUME_ACK.equals(entity.type)) {//消费通知
                if (handleRoomCall == null || !handleRoomCall.roomId.equals(entity.roomId)) return;
                handleRoomCall.onConsumeAck(entity);
                for (RoomListener listener : listeners) {
                    handleRoomCall.post(() -> listener.onRoomListener(new RoomState.ConsumeAck(entity.code,entity.data)));
                }
            } else if (RoomCallConstant.ROOM_MESSAGE_TYPE_PROCESS_ACK.equals(entity.type)) {//媒体链接过程报告
                if (handleRoomCall == null || !handleRoomCall.roomId.equals(entity.roomId)) return;
                handleRoomCall.onProcessAck(entity);
                for (RoomListener listener : listeners) {
                    handleRoomCall.post(() -> listener.onRoomListener(new RoomState.ProcessAck(entity.code,entity.data)));
                }

            } else if (RoomCallConstant.ROOM_MESSAGE_TYPE_HEARTBEAT.equals(entity.type)) {
                // The ack goes out before the session records the heartbeat.
                if (handleRoomCall != null && handleRoomCall.roomId.equals(entity.roomId)) {
                    sendAck(entity.roomId,
                            RoomCallConstant.ROOM_MESSAGE_TYPE_HEARTBEAT_ACK,
                            MessageConstant.RETURN_CPDE_SUCCESS, null);
                    handleRoomCall.onHeartbeat();
                } else {
                    sendAck(entity.roomId,
                            RoomCallConstant.ROOM_MESSAGE_TYPE_HEARTBEAT_ACK,
                            MessageConstant.RETURN_CPDE_NON_EXIST, null);
                }
            } else if (RoomCallConstant.ROOM_MESSAGE_TYPE_LEAVE.equals(entity.type)) {
                if (handleRoomCall == null || !handleRoomCall.roomId.equals(entity.roomId)) return;
                // This is a remote leave message; the session's own onLeave callback below is a
                // separate path that also releases the session.
                handleRoomCall.onLeave(entity);
                for (RoomListener listener : listeners) {
                    handleRoomCall.post(() -> listener.onRoomListener(new RoomState.Leave(entity.clientId,entity.code,entity.data)));
                }
            }
        } catch (JSONException e) {
            // A parse or ack-building failure skips the rest of that message. For example, if
            // sendAck throws after onJoin, the session has already recorded the join, but
            // listeners are not told.
            LoggerUtils.e("error", e.getMessage(), e);
        }
    }

    /**
     * Listeners in registration order; read by the dispatch loops and the media callbacks.
     */
    private final List<RoomListener> listeners = new ArrayList<>();

    /**
     * Duplicates, judged by equals, are ignored, so a listener gets each event once.
     */
    public void addListener(RoomListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RoomListener listener) {
        listeners.remove(listener);
    }

    public void init(Context context) {
        this.context = context;
        RegisterListenerManager.getInstance().addListener(new RegisterListener() {
            @Override
            public void onRegister(int code, String data) {
                // Only a successful registration while a session exists reaches the session; any
                // other code is ignored.
                if (code == MessageConstant.RETURN_CPDE_SUCCESS
                        && handleRoomCall != null) {
                    handleRoomCall.onRegistered();
                }
            }
        });

        MessageSender.getInstance().addHandler(RoomCallConstant.MEAAGE_TYPE
                , new SocketEmitter.MessageHandler() {
            @Override
            public void handle(Message message, SocketEmitter.MessageAcceptor accept) {
                // Every room message is logged at error level before dispatch; the acceptor is not
                // used.
                LoggerUtils.e(RoomCallConstant.MEAAGE_TYPE, message.toString());
                handleCall(message);
            }
        });
    }

    @Override
    public void onLocalCallback(Peer peer, PeerFactoryHelper helper) {
        for (RoomListener listener : listeners) {
            listener.onRoomListener(new RoomState.LocalMedia(peer,helper));
        }
    }

    @Override
    public void onRemoteCallback(Peer peer, MediaStream stream) {
        for (RoomListener listener : listeners) {
            listener.onRoomListener(new RoomState.RemoteMedia(peer,stream));
        }
    }

    @Override
    public void onLeave(String clientId, int code, String data) {
        for (RoomListener listener : listeners) {
            listener.onRoomListener(new RoomState.Leave(clientId,code,data));
        }
        release();
    }

    /**
     * One session at a time. The empty-id check runs only when no session exists, so an empty id
     * while already in a room reports the "already in room" error.
     */
    public void join(String roomId) throws Exception {
        if (handleRoomCall == null) {
            if (StringUtils.isEmpty(roomId)) {
                throw new Exception("房间ID必须存在！");
            }
            handleRoomCall = new RoomSession(context, roomId,this);
            handleRoomCall.start();
        } else {
            throw new Exception("当前正在房间中！");
        }
    }

    /**
     * Does nothing when not in a room; consume behaves the same way.
     */
    public void producer(boolean videoCall) throws Exception {
        if (handleRoomCall != null) {
            handleRoomCall.produce(videoCall);
        }
    }

    public void consume(String clientId) throws Exception {
        if (handleRoomCall != null) {
            handleRoomCall.consume(clientId);
        }
    }

    /**
     * Asks the session to leave but keeps it; the field is cleared only by release, for example
     * via the onLeave callback.
     */
    public void leave(){
        if (handleRoomCall != null) {
            handleRoomCall.leave();
        }
    }

    /**
     * Closes the session, then clears the field; with no session, it just leaves the field null.
     */
    public void release(){
        if (handleRoomCall != null) {
            handleRoomCall.close();
        }
        handleRoomCall = null;
    }
}
