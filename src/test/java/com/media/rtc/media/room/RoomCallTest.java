/*
 * Tests the RoomCall singleton against the shared Calls server. It covers joining one room at a
 * time, producing and consuming media, acking notices for the joined room and refusing those of
 * other rooms, the heartbeat timeout, leaving, and rejoining when the socket reopens. The listener
 * records every RoomState in order; all() and await() pick events out by class, and sent() reads
 * what the app sent to the server for a room. tearDown releases the room and stops every extra
 * member, so each test starts outside any room.
 */
package com.media.rtc.media.room;

import static app.testing.Calls.LOCAL;
import static app.testing.Calls.OFFER;
import static app.testing.Calls.member;
import static app.testing.Calls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import app.room.message.RoomMessages;
import app.socket.client.MessageSender;
import app.testing.Calls;

import com.media.rtc.media.room.constant.RoomCallConstant;
import com.media.rtc.media.room.listener.RoomListener;
import com.media.rtc.media.room.listener.state.RoomState;
import com.web.socket.message.MessageConstant;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoomCallTest {
    /**
     * Events stay in arrival order, so index 1 in the leave test is the second Leave heard.
     */
    private final List<RoomState> states = new CopyOnWriteArrayList<>();
    private final RoomListener listener = states::add;
    private final List<MessageSender> members = new ArrayList<>();
    private final RoomCall room = RoomCall.instance();
    private Calls.Server server;

    @Before
    public void setUp() throws Exception {
        server = Calls.server();
        room.addListener(listener);
    }

    @After
    public void tearDown() {
        room.removeListener(listener);
        room.release();
        members.forEach(MessageSender::stop);
    }

    private <T extends RoomState> List<T> all(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (RoomState state : states) {
            if (type.isInstance(state)) {
                result.add(type.cast(state));
            }
        }
        return result;
    }

    /**
     * Runs the main looper until an event of the type exists, then returns the first one.
     */
    private <T extends RoomState> T await(Class<T> type) {
        waitFor(() -> !all(type).isEmpty());
        return all(type).get(0);
    }

    // What this client sent to the server in the given room.
    private List<JSONObject> sent(String type, String roomId) {
        return server.received(type, "roomId", roomId);
    }

    private void joined(String roomId) throws Exception {
        room.join(roomId);
        await(RoomState.JoinAck.class);
    }

    /**
     * bob joins through his own connection; each member is stopped in tearDown.
     */
    private MessageSender memberIn(String roomId) throws Exception {
        MessageSender bob = member("bob");
        members.add(bob);
        bob.send(RoomCallConstant.MEAAGE_TYPE, RoomMessages.joinMessage(roomId));
        return bob;
    }

    @Test
    public void joinHearsJoinAckAndAllowsOneRoom() throws Exception {
        // An empty room id is refused with this message.
        assertEquals("房间ID必须存在！", assertThrows(Exception.class, () -> room.join("")).getMessage());
        room.join("r-join");
        assertEquals(MessageConstant.RETURN_CPDE_SUCCESS, await(RoomState.JoinAck.class).code);
        assertEquals(1, sent(RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN, "r-join").size());
        // While in r-join, joining any other room fails.
        assertEquals("当前正在房间中！", assertThrows(Exception.class, () -> room.join("r-other")).getMessage());
    }

    @Test
    public void producerSendsTheOfferAndTakesTheAnswer() throws Exception {
        joined("r-produce");
        room.producer(true);
        RoomState.LocalMedia local = await(RoomState.LocalMedia.class);
        RoomState.ProducerAck ack = await(RoomState.ProducerAck.class);
        assertEquals(MessageConstant.RETURN_CPDE_SUCCESS, ack.code);
        assertTrue(sent(RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER, "r-produce").get(0).getString("data").contains("m=video"));
        waitFor(() -> local.peer.peerConnection.getRemoteDescription() != null);
        // The answer in the producer ack becomes the local peer's remote description unchanged.
        assertEquals(ack.data, local.peer.peerConnection.getRemoteDescription().description);
    }

    @Test
    public void noticesOfTheRoomAreAcked() throws Exception {
        joined("r-notice");
        MessageSender bob = memberIn("r-notice");
        assertEquals("bob", await(RoomState.Join.class).clientId);
        // bob publishes OFFER in the room; the app hears Producer and acks with bob's id as data.
        bob.send(RoomCallConstant.MEAAGE_TYPE, RoomMessages.producerMessage("r-notice", OFFER));
        assertEquals("bob", await(RoomState.Producer.class).clientId);
        waitFor(() -> sent(RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER_ACK, "r-notice").size() == 1);
        assertEquals(MessageConstant.RETURN_CPDE_SUCCESS, sent(RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN_ACK, "r-notice").get(0).getInt("code"));
        assertEquals("bob", sent(RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER_ACK, "r-notice").get(0).getString("data"));
    }

    @Test
    public void noticesOfAnotherRoomAreRefused() throws Exception {
        joined("r-mine");
        for (String type : new String[]{RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN,
                RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER, RoomCallConstant.ROOM_MESSAGE_TYPE_HEARTBEAT}) {
            // Notices for a room the app is not in; the heartbeat is pushed last, and its ack is
            // what the test waits for.
            server.push(LOCAL, RoomCallConstant.MEAAGE_TYPE,
                    new JSONObject().put("type", type).put("roomId", "r-theirs").put("clientId", "carol").toString());
        }
        waitFor(() -> sent(RoomCallConstant.ROOM_MESSAGE_TYPE_HEARTBEAT_ACK, "r-theirs").size() == 1);
        // The join from another room gets BUSY, while producer and heartbeat get NON_EXIST, and
        // none of them reaches the listener.
        assertEquals(MessageConstant.RETURN_CODE_BUSY, sent(RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN_ACK, "r-theirs").get(0).getInt("code"));
        assertEquals(MessageConstant.RETURN_CPDE_NON_EXIST, sent(RoomCallConstant.ROOM_MESSAGE_TYPE_PRODUCER_ACK, "r-theirs").get(0).getInt("code"));
        assertEquals(MessageConstant.RETURN_CPDE_NON_EXIST, sent(RoomCallConstant.ROOM_MESSAGE_TYPE_HEARTBEAT_ACK, "r-theirs").get(0).getInt("code"));
        assertTrue(all(RoomState.Join.class).isEmpty());
        assertTrue(all(RoomState.Producer.class).isEmpty());
    }

    @Test
    public void consumeAnswersTheProducerAndHandsOnItsStream() throws Exception {
        joined("r-consume");
        MessageSender bob = memberIn("r-consume");
        await(RoomState.Join.class);
        // This consume comes before bob has produced.
        room.consume("bob");
        bob.send(RoomCallConstant.MEAAGE_TYPE, RoomMessages.producerMessage("r-consume", OFFER));
        await(RoomState.Producer.class);
        room.consume("bob");
        RoomState.RemoteMedia media = await(RoomState.RemoteMedia.class);
        assertEquals("bob", media.peer.id);
        // The video track takes its id "v1" from the msid line in OFFER.
        assertEquals("v1", media.stream.videoTracks.get(0).id());
        assertEquals(MessageConstant.RETURN_CPDE_SUCCESS, await(RoomState.ProcessAck.class).code);
        // One ConsumeAck, matching the single consume request that was sent.
        assertEquals(1, all(RoomState.ConsumeAck.class).size());
        // The consume before bob produced sent nothing.
        assertEquals(1, sent(RoomCallConstant.ROOM_MESSAGE_TYPE_CONSUME, "r-consume").size());
        JSONObject process = sent(RoomCallConstant.ROOM_MESSAGE_TYPE_PROCESS, "r-consume").get(0);
        assertEquals("bob", process.getString("producerId"));
        assertTrue(process.getString("data").contains("a=recvonly"));
    }

    @Test
    public void heartbeatsKeepTheSessionUntilTheyStop() throws Exception {
        joined("r-beat");
        // 50 s pass before the server sends its heartbeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        server.heartbeat();
        waitFor(() -> sent(RoomCallConstant.ROOM_MESSAGE_TYPE_HEARTBEAT_ACK, "r-beat").size() == 1);
        assertEquals(MessageConstant.RETURN_CPDE_SUCCESS, sent(RoomCallConstant.ROOM_MESSAGE_TYPE_HEARTBEAT_ACK, "r-beat").get(0).getInt("code"));
        // The ack goes out just before the session re-arms its timer 30 s ahead.
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis()
                > SystemClock.uptimeMillis() + 20_000);
        // 20 s after the timer is re-armed there is no Leave, and 11 s more go past 30 s, so the
        // session leaves with TIME_OUT and handleRoomCall is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(all(RoomState.Leave.class).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        RoomState.Leave leave = await(RoomState.Leave.class);
        assertEquals(LOCAL, leave.clientId);
        assertEquals(MessageConstant.RETURN_CPDE_TIME_OUT, leave.code);
        assertNull(room.handleRoomCall);
    }

    @Test
    public void leaveEndsTheStayAndAMemberLeavingIsHeard() throws Exception {
        joined("r-leave");
        MessageSender bob = memberIn("r-leave");
        await(RoomState.Join.class);
        bob.send(RoomCallConstant.MEAAGE_TYPE, RoomMessages.leaveMessage("r-leave"));
        assertEquals("bob", await(RoomState.Leave.class).clientId);
        // leave reports LOCAL with SUCCESS before it returns, so the second Leave is read without
        // waiting.
        room.leave();
        RoomState.Leave leave = all(RoomState.Leave.class).get(1);
        assertEquals(LOCAL, leave.clientId);
        assertEquals(MessageConstant.RETURN_CPDE_SUCCESS, leave.code);
        assertNull(room.handleRoomCall);
        // Two LEAVE requests for r-leave reach the server: bob's and the app's.
        waitFor(() -> sent(RoomCallConstant.ROOM_MESSAGE_TYPE_LEAVE, "r-leave").size() == 2);
        // After leaving, the same room can be joined again.
        room.join("r-leave");
        waitFor(() -> all(RoomState.JoinAck.class).size() == 2);
    }

    @Test
    public void openingTheSocketAgainJoinsAgain() throws Exception {
        joined("r-again");
        // Reconnecting the shared MessageSender makes RoomCall send a second JOIN for its room,
        // which gets a second JoinAck.
        Calls.connect(MessageSender.getInstance(), LOCAL);
        waitFor(() -> all(RoomState.JoinAck.class).size() == 2);
        assertEquals(2, sent(RoomCallConstant.ROOM_MESSAGE_TYPE_JOIN, "r-again").size());
    }
}
