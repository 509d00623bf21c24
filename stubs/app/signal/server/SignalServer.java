/*
 * Stand-in for the signalling and media server: a Java-WebSocket server on a loopback port that
 * answers RoomCall's room requests and DoorCallSession's door requests, and tells each room's or
 * call's other members. It answers producers with receive-only SDP made by the WebRTC stand-in,
 * and carries no media. Runs on a plain JVM: no android class.
 */
package app.signal.server;

import com.media.rtc.media.door.constant.DoorCallConstant;
import com.media.rtc.media.room.constant.RoomCallConstant;
import com.web.socket.message.MessageConstant;
import com.web.socket.message.MessageUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class SignalServer extends WebSocketServer {
    public static final int DEFAULT_PORT = 8090;
    private static final int HEARTBEAT_MS = 10 * 1000;
    private static final String SERVER_ID = "server";

    // room id or call id -> member client id -> its producer offer, null while it produces nothing
    private final Map<String, Map<String, String>> rooms = new HashMap<>();
    private final Map<String, Map<String, String>> calls = new HashMap<>();
    private final Map<String, WebSocket> sockets = new HashMap<>();
    private final Timer heartbeatTimer = new Timer("heartbeat", true);
    private final PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();

    public SignalServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        SignalServer server = new SignalServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
    }

    @Override
    public void onStart() {
        System.out.println("Signal server stand-in listening on " + getAddress().getHostString() + ":" + getPort());
        heartbeatTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                heartbeat();
            }
        }, HEARTBEAT_MS, HEARTBEAT_MS);
    }

    @Override
    public void stop(int timeout) throws InterruptedException {
        heartbeatTimer.cancel();
        super.stop(timeout);
    }

    // A client names itself in its opening handshake, so it is known before it sends anything.
    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        String clientId = handshake.getFieldValue("clientId");
        conn.setAttachment(clientId);
        sockets.put(clientId, conn);
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String clientId = conn.getAttachment();
        // A client that has connected again under the same id keeps its rooms and calls.
        if (clientId != null && sockets.get(clientId) == conn) {
            sockets.remove(clientId);
            for (String roomId : new ArrayList<>(rooms.keySet())) {
                leave(rooms, RoomCallConstant.MEAAGE_TYPE, RoomCallConstant.ROOM_MESSAGE_TYPE_LEAVE, "roomId", roomId, clientId);
            }
            for (String callId : new ArrayList<>(calls.keySet())) {
                leave(calls, DoorCallConstant.MEAAGE_TYPE, DoorCallConstant.DOOR_MESSAGE_TYPE_HANG_UP, "callId", callId, clientId);
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        try {
            JSONObject envelope = new JSONObject(text);
            String clientId = envelope.getString("clientId");
            conn.setAttachment(clientId);
            sockets.put(clientId, conn);
            JSONObject data = new JSONObject(envelope.getString("data"));
            if (RoomCallConstant.MEAAGE_TYPE.equals(envelope.getString("method"))) {
                room(clientId, data);
            } else if (DoorCallConstant.MEAAGE_TYPE.equals(envelope.getString("method"))) {
                door(clientId, data);
            }
        } catch (JSONException e) {
            System.err.println("Dropped message " + text + ": " + e.getMessage());
        }
    }

    /**
     * Sends every member of every room a heartbeat.
     */
    public synchronized void heartbeat() {
        for (Map.Entry<String, Map<String, String>> room : rooms.entrySet()) {
            for (String clientId : room.getValue().keySet()) {
                send(clientId, RoomCallConstant.MEAAGE_TYPE,
                        message(RoomCallConstant.ROOM_MESSAGE_TYPE_HEARTBEAT, "roomId", room.getKey()));
            }
        }
    }

    private void room(String clientId, JSONObject request) throws JSONException {
        String type = request.getString("type");
        String roomId = request.getString("roomId");
        Map<String, String> room = rooms.computeIfAbsent(roomId, key -> new LinkedHashMap<>());
        if (RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN.equals(type)) {
            JSONObject reply = reply(RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN_ACK, "roomId", roomId,
                    MessageConstant.RETURN_CPDE_SUCCESS);
            List<String> others = others(room, clientId);
            reply.put("clientIds", new JSONArray(others));
            if (!room.containsKey(clientId)) {
                room.put(clientId, null);
            }
            send(clientId, RoomCallConstant.MEAAGE_TYPE, reply);
            tellOthers(RoomCallConstant.MEAAGE_TYPE, room, clientId,
                    message(type, "roomId", roomId).put("clientId", clientId));
            for (String other : others) {
                if (room.get(other) != null) {
                    send(clientId, RoomCallConstant.MEAAGE_TYPE,
                            message(RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER, "roomId", roomId).put("clientId", other));
                }
            }
        } else if (RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER.equals(type)) {
            produce(RoomCallConstant.MEAAGE_TYPE, RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER_ACK, "roomId",
                    roomId, room, clientId, request);
        } else if (RoomCallConstant.ROOM_MESSAGE_TYPE_CONSUME.equals(type)) {
            consume(RoomCallConstant.MEAAGE_TYPE, RoomCallConstant.ROOM_MESSAGE_TYPE_CONSUME_ACK, "roomId",
                    roomId, room, clientId, request.getString("producerId"));
        } else if (RoomCallConstant.ROOM_MESSAGE_TYPE_PROCESS.equals(type)) {
            send(clientId, RoomCallConstant.MEAAGE_TYPE, reply(RoomCallConstant.ROOM_MESSAGE_TYPE_PROCESS_ACK,
                    "roomId", roomId, MessageConstant.RETURN_CPDE_SUCCESS));
        } else if (RoomCallConstant.ROOM_MESSAGE_TYPE_LEAVE.equals(type)) {
            leave(rooms, RoomCallConstant.MEAAGE_TYPE, type, "roomId", roomId, clientId);
        }
        // The clients' join_ack, producer_ack and heartbeat_ack are taken and dropped.
    }

    private void door(String clientId, JSONObject request) throws JSONException {
        String type = request.getString("type");
        String callId = request.getString("callId");
        Map<String, String> call = calls.computeIfAbsent(callId, key -> new LinkedHashMap<>());
        if (!call.containsKey(clientId)) {
            call.put(clientId, null);
        }
        if (DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER.equals(type)) {
            JSONArray clientIds = request.getJSONArray("clientIds");
            int code = MessageConstant.RETURN_CPDE_NON_EXIST;
            for (int i = 0; i < clientIds.length(); i++) {
                if (!call.containsKey(clientIds.getString(i))) {
                    call.put(clientIds.getString(i), null);
                }
                if (sockets.containsKey(clientIds.getString(i))) {
                    code = MessageConstant.RETURN_CPDE_SUCCESS;
                }
            }
            tellOthers(DoorCallConstant.MEAAGE_TYPE, call, clientId, request.put("clientId", clientId));
            send(clientId, DoorCallConstant.MEAAGE_TYPE, reply(type, "callId", callId, code));
        } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER.equals(type)) {
            tellOthers(DoorCallConstant.MEAAGE_TYPE, call, clientId, message(type, "callId", callId).put("clientId", clientId));
            send(clientId, DoorCallConstant.MEAAGE_TYPE, reply(type, "callId", callId, MessageConstant.RETURN_CPDE_SUCCESS));
        } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_HANG_UP.equals(type)) {
            leave(calls, DoorCallConstant.MEAAGE_TYPE, type, "callId", callId, clientId);
            send(clientId, DoorCallConstant.MEAAGE_TYPE, reply(type, "callId", callId, MessageConstant.RETURN_CPDE_SUCCESS));
        } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER.equals(type)) {
            produce(DoorCallConstant.MEAAGE_TYPE, type, "callId", callId, call, clientId, request);
        } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_CONSUME.equals(type)) {
            consume(DoorCallConstant.MEAAGE_TYPE, type, "callId", callId, call, clientId, request.getString("clientId"));
        } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS.equals(type)) {
            send(clientId, DoorCallConstant.MEAAGE_TYPE, reply(type, "callId", callId, MessageConstant.RETURN_CPDE_SUCCESS)
                    .put("clientId", request.getString("clientId")));
        }
    }

    /**
     * Keeps the sender's offer, answers it receive-only and tells the others that it produces.
     */
    private void produce(String method, String replyType, String idKey, String id, Map<String, String> members,
                         String clientId, JSONObject request) throws JSONException {
        String offer = request.getString("data");
        members.put(clientId, offer);
        send(clientId, method, reply(replyType, idKey, id, MessageConstant.RETURN_CPDE_SUCCESS).put("data", answer(offer)));
        tellOthers(method, members, clientId, message(request.getString("type"), idKey, id).put("clientId", clientId));
    }

    private void consume(String method, String replyType, String idKey, String id, Map<String, String> members,
                         String clientId, String producerId) throws JSONException {
        String offer = members.get(producerId);
        JSONObject reply = reply(replyType, idKey, id, offer != null
                ? MessageConstant.RETURN_CPDE_SUCCESS : MessageConstant.RETURN_CPDE_NON_EXIST);
        send(clientId, method, reply.put("clientId", producerId).put("data", offer));
    }

    /**
     * Takes a member out of a room or call and tells the others with a notice of the given type.
     */
    private void leave(Map<String, Map<String, String>> groups, String method, String type, String idKey, String id,
                       String clientId) {
        Map<String, String> members = groups.get(id);
        if (members == null || !members.containsKey(clientId)) {
            return;
        }
        members.remove(clientId);
        try {
            tellOthers(method, members, clientId, message(type, idKey, id).put("clientId", clientId));
        } catch (JSONException e) {
            System.err.println(e.getMessage());
        }
        if (members.isEmpty()) {
            groups.remove(id);
        }
    }

    /**
     * The media side: a connection with no tracks of its own answers the offer, so every section
     * of the answer is receive-only.
     */
    private String answer(String offer) {
        StringBuilder answer = new StringBuilder();
        SdpObserver observer = new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
                answer.append(description.description);
            }
        };
        PeerConnection connection = factory.createPeerConnection(
                new PeerConnection.RTCConfiguration(new ArrayList<>()), new PeerConnection.Observer() {});
        connection.setRemoteDescription(observer, new SessionDescription(SessionDescription.Type.OFFER, offer));
        connection.createAnswer(observer, new MediaConstraints());
        connection.dispose();
        return answer.toString();
    }

    private static List<String> others(Map<String, String> members, String clientId) {
        List<String> others = new ArrayList<>(members.keySet());
        others.remove(clientId);
        return others;
    }

    private static JSONObject message(String type, String idKey, String id) {
        try {
            return new JSONObject().put("type", type).put(idKey, id);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject reply(String type, String idKey, String id, int code) throws JSONException {
        return message(type, idKey, id).put("code", code);
    }

    private void tellOthers(String method, Map<String, String> members, String clientId, JSONObject message) {
        for (String other : others(members, clientId)) {
            send(other, method, message);
        }
    }

    private void send(String clientId, String method, JSONObject data) {
        WebSocket socket = sockets.get(clientId);
        if (socket != null && socket.isOpen()) {
            socket.send(MessageUtils.createRequest(null, method, SERVER_ID, data.toString()));
        }
    }
}
