/*
 * Event values, one subclass per kind of room event, that a RoomListener tells apart with
 * instanceof, as the example does for Producer. Member events carry a clientId, and server replies
 * carry a result code and data text. Media events carry the Peer together with either its factory
 * helper or the remote stream. All values sit in final fields set by the constructor, so a state
 * cannot change after it is made and one instance can go to several listeners.
 */
package com.media.rtc.media.room.listener.state;

import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;

import org.webrtc.MediaStream;

/**
 * What a RoomListener hears; each state keeps its values in public final fields.
 */
public abstract class RoomState {

    // 成员加入
    public static class Join extends RoomState {
        public final String clientId;
        public final String data;

        public Join(String clientId, String data) {
            this.clientId = clientId;
            this.data = data;
        }
    }

    // 加入房间返回
    public static class JoinAck extends RoomState {
        /**
         * code is the server's result and is compared against the message constants, such as
         * RETURN_CPDE_SUCCESS.
         */
        public final int code;
        public final String data;

        public JoinAck(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    // 成员开始推流
    public static class Producer extends RoomState {
        /**
         * Id of the member now producing. The example passes it to consume.
         */
        public final String clientId;

        public Producer(String clientId) {
            this.clientId = clientId;
        }
    }

    public static class ProducerAck extends RoomState {
        public final int code;
        public final String data;

        public ProducerAck(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    public static class ConsumeAck extends RoomState {
        public final int code;
        public final String data;

        public ConsumeAck(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    public static class ProcessAck extends RoomState {
        public final int code;
        public final String data;

        public ProcessAck(int code, String data) {
            this.code = code;
            this.data = data;
        }
    }

    // 成员离开
    public static class Leave extends RoomState {
        /**
         * Leave carries both the member id and a result code, since a leave can be a normal exit
         * or a failure such as a timeout.
         */
        public final String clientId;
        public final int code;
        public final String data;

        public Leave(String clientId, int code, String data) {
            this.clientId = clientId;
            this.code = code;
            this.data = data;
        }
    }

    // 本地媒体就绪
    public static class LocalMedia extends RoomState {
        public final Peer peer;
        public final PeerFactoryHelper helper;

        public LocalMedia(Peer peer, PeerFactoryHelper helper) {
            this.peer = peer;
            this.helper = helper;
        }
    }

    // 远端媒体流
    public static class RemoteMedia extends RoomState {
        public final Peer peer;
        public final MediaStream stream;

        public RemoteMedia(Peer peer, MediaStream stream) {
            this.peer = peer;
            this.stream = stream;
        }
    }
}
