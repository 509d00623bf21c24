/*
 * Drives DoorCallSession against the shared test server through several paths: a local call with
 * producer, offer and answer; consuming ready clients; hang-ups on failure and timeout; resending
 * pending requests; and removing clients. The handler set up in setUp turns each door reply with a
 * code for this session's callId into a DoorModel. It passes that model to the matching
 * on...Result method and then records the reply's type in results, which the tests wait on. The
 * listener records hang-ups, local peers and remote streams, and sent() lists what the server
 * received for a call.
 */
package app.signal.door;

import static app.testing.Calls.LOCAL;
import static app.testing.Calls.OFFER;
import static app.testing.Calls.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.signal.door.message.DoorMessageBuilder;
import app.socket.client.MessageSender;
import app.testing.Calls;

import com.media.rtc.media.door.constant.DoorCallConstant;
import com.media.rtc.media.door.model.DoorModel;
import com.media.rtc.webrtc.PeerFactoryHelper;
import com.media.rtc.webrtc.peer.Peer;
import com.web.socket.message.MessageConstant;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.MediaStream;

@RunWith(RobolectricTestRunner.class)
public class DoorCallSessionTest {
    private final List<String> hangUps = new CopyOnWriteArrayList<>();
    private final List<Peer> locals = new CopyOnWriteArrayList<>();
    private final List<MediaStream> remotes = new CopyOnWriteArrayList<>();
    private final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * Callbacks fill CopyOnWriteArrayLists, so waitFor can read them while other threads add to
     * them.
     */
    private final DoorCallListener listener = new DoorCallListener() {
        @Override
        public void onHangUp(String clientId, int code, String msg) {
            hangUps.add(clientId + ":" + code + ":" + msg);
        }

        @Override
        public void onLocalCallback(Peer peer, PeerFactoryHelper helper) {
            locals.add(peer);
        }

        @Override
        public void onRemoteCallback(Peer peer, MediaStream stream) {
            remotes.add(stream);
        }
    };
    private Calls.Server server;
    private DoorCallSession session;
    private MessageSender bob;

    @Before
    public void setUp() throws Exception {
        server = Calls.server();
        // The caller's part: route the server's door replies for this call into the session.
        MessageSender.getInstance().addHandler(DoorCallConstant.MEAAGE_TYPE, (message, acceptor) -> {
            try {
                JSONObject reply = new JSONObject(message.data);
                // Replies without a code, arriving before a session exists, or carrying another
                // callId are ignored.
                if (!reply.has("code") || session == null || !session.callId.equals(reply.optString("callId"))) {
                    return;
                }
                DoorModel model = new DoorModel();
                model.code = reply.getInt("code");
                // optString with a null fallback keeps a missing data or clientId as null;
                // failedOfferHangsUp expects it as ":null".
                model.data = reply.optString("data", null);
                model.clientId = reply.optString("clientId", null);
                String type = reply.getString("type");
                if (DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER.equals(type)) {
                    session.onOfferResult(model);
                } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER.equals(type)) {
                    session.onAnswerResult(model);
                } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER.equals(type)) {
                    session.onProducerResult(model);
                } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_CONSUME.equals(type)) {
                    session.onConsumeResult(model);
                } else if (DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS.equals(type)) {
                    session.onProcessResult(model);
                }
                // The type is recorded only after the session has handled the reply, and also for
                // types with no branch above, such as the hang-up reply awaited in
                // removedClientsLeaveTheOfferAndHangUpEnds.
                results.add(type);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @After
    public void tearDown() {
        // The server and the app's MessageSender are shared across tests, so the session and bob's
        // extra connection are ended here to keep their timers and sockets out of the next test.
        if (session != null) {
            session.release();
        }
        if (bob != null) {
            bob.stop();
        }
    }

    private List<JSONObject> sent(String type, String callId) {
        return server.received(type, "callId", callId);
    }

    /**
     * Builds a result as the setUp handler would, so tests can feed it to the session directly.
     */
    private static DoorModel model(int code, String data, String clientId) {
        DoorModel model = new DoorModel();
        model.code = code;
        model.data = data;
        model.clientId = clientId;
        return model;
    }

    @Test
    public void localCallOfferAndAnswerConnect() throws Exception {
        // bob has only connected: he waits for the call and sends nothing.
        bob = Calls.member("bob");
        List<String> bobHeard = new CopyOnWriteArrayList<>();
        bob.addHandler(DoorCallConstant.MEAAGE_TYPE, (message, acceptor) -> bobHeard.add(message.data));
        session = new DoorCallSession(RuntimeEnvironment.getApplication(), "c-call", LOCAL, new String[]{"bob"}, listener);
        // With true, the producer SDP sent to the server contains an m=video section, as checked
        // below.
        session.startLocalCall(true);
        waitFor(() -> locals.size() == 1 && results.contains(DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER));
        assertTrue(sent(DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER, "c-call").get(0).getString("data").contains("m=video"));
        // The offer goes out only after the producer reply has set the local peer's remote
        // description.
        waitFor(() -> locals.get(0).peerConnection.getRemoteDescription() != null);
        session.sendOffer("offer");
        session.sendAnswer();
        waitFor(() -> results.contains(DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER));
        // The offer reaches the server addressed to bob alone in clientIds.
        assertEquals("bob", sent(DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER, "c-call").get(0).getJSONArray("clientIds").getString(0));
        waitFor(() -> !bobHeard.isEmpty());
        // bob hears the server's offer notice, which names LOCAL as the client it came from.
        JSONObject notice = new JSONObject(bobHeard.get(0));
        assertEquals(DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER, notice.getString("type"));
        assertEquals(LOCAL, notice.getString("clientId"));
        // Connected: only the heartbeat timeout is left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // After 61 s of idle main-looper time the session hangs up locally with TIME_OUT and the
        // heartbeat-timeout text.
        assertEquals(List.of(LOCAL + ":" + MessageConstant.RETURN_CPDE_TIME_OUT + ":心跳超时！"), hangUps);
        // A heartbeat timeout sends no HANG_UP request, unlike the connect timeout in
        // connectTimeoutSendsHangUp.
        assertTrue(sent(DoorCallConstant.DOOR_MESSAGE_TYPE_HANG_UP, "c-call").isEmpty());
    }

    @Test
    public void consumeOfReadyClientsAnswersTheirOffers() throws Exception {
        bob = Calls.member("bob");
        // bob publishes OFFER for c-consume before the session exists, so there is a producer to
        // consume.
        bob.send(DoorCallConstant.MEAAGE_TYPE, DoorMessageBuilder.producer("c-consume", OFFER));
        waitFor(() -> sent(DoorCallConstant.DOOR_MESSAGE_TYPE_PRODUCER, "c-consume").size() == 1);
        session = new DoorCallSession(RuntimeEnvironment.getApplication(), "c-consume", "bob", new String[]{"carol"}, listener);
        // Marking bob ready is what lets startConsume pick him.
        session.markMediaReady("bob");
        session.startConsume("");
        waitFor(() -> remotes.size() == 1 && results.contains(DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS));
        // The remote stream takes its id "bob" from the msid lines in OFFER.
        assertEquals("bob", remotes.get(0).getId());
        // carol was never ready, so only bob is consumed.
        assertEquals(1, sent(DoorCallConstant.DOOR_MESSAGE_TYPE_CONSUME, "c-consume").size());
        JSONObject process = sent(DoorCallConstant.DOOR_MESSAGE_TYPE_PROCESS, "c-consume").get(0);
        assertEquals("bob", process.getString("clientId"));
        // The process request carries the session's answer, which is receive-only.
        assertTrue(process.getString("data").contains("a=recvonly"));
    }

    @Test
    public void failedOfferHangsUp() throws Exception {
        // nobody is connected, so the server answers the offer with NON_EXIST and no data.
        session = new DoorCallSession(RuntimeEnvironment.getApplication(), "c-fail", LOCAL, new String[]{"nobody"}, listener);
        // No local call was started; the offer alone is enough for the server's NON_EXIST reply.
        session.sendOffer("offer");
        waitFor(() -> !hangUps.isEmpty());
        // The reply had no data, so the hang-up text is the null kept by the setUp handler.
        assertEquals(LOCAL + ":" + MessageConstant.RETURN_CPDE_NON_EXIST + ":null", hangUps.get(0));
    }

    @Test
    public void connectTimeoutSendsHangUp() {
        // An empty client list and no further call leave the session unconnected until its connect
        // timer fires.
        session = new DoorCallSession(RuntimeEnvironment.getApplication(), "c-late", LOCAL, new String[0], listener);
        // 60 s of looper time fires the connect timeout, which also sends a HANG_UP request; that
        // request reaches the server on another thread, so the check waits for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(hangUps.contains(LOCAL + ":" + MessageConstant.RETURN_CPDE_TIME_OUT + ":连接超时！"));
        waitFor(() -> sent(DoorCallConstant.DOOR_MESSAGE_TYPE_HANG_UP, "c-late").size() == 1);
    }

    @Test
    public void resendPendingSendsOnlyWhatHasNoResult() throws Exception {
        session = new DoorCallSession(RuntimeEnvironment.getApplication(), "c-resend", LOCAL, new String[]{"bob"}, listener);
        MessageSender.getInstance().addHandler(DoorCallConstant.MEAAGE_TYPE, (message, acceptor) -> { });
        session.sendOffer("offer");
        session.sendAnswer();
        // Only the offer gets a result, fed by hand, so the answer is the one request still
        // without a result.
        session.onOfferResult(model(MessageConstant.RETURN_CPDE_SUCCESS, null, null));
        session.resendPending();
        // resendPending sends the answer a second time, while the offer, which has its result,
        // stays at one send.
        waitFor(() -> sent(DoorCallConstant.DOOR_MESSAGE_TYPE_ANSWER, "c-resend").size() == 2);
        assertEquals(1, sent(DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER, "c-resend").size());
    }

    @Test
    public void removedClientsLeaveTheOfferAndHangUpEnds() throws Exception {
        session = new DoorCallSession(RuntimeEnvironment.getApplication(), "c-end", LOCAL, new String[]{"bob", "carol"}, listener);
        session.startLocalCall(false);
        waitFor(() -> locals.size() == 1);
        // Removing carol before the offer takes her out of its clientIds, as the check below
        // shows.
        session.removeClient(model(0, null, "carol"));
        session.sendOffer("offer");
        session.sendHangUp();
        waitFor(() -> results.contains(DoorCallConstant.DOOR_MESSAGE_TYPE_HANG_UP));
        assertEquals("[\"bob\"]", sent(DoorCallConstant.DOOR_MESSAGE_TYPE_OFFER, "c-end").get(0).getJSONArray("clientIds").toString());
        session.release();
        // session is cleared after release so that tearDown does not release it again; release
        // also clears the factory helper's local media.
        session = null;
        assertNull(PeerFactoryHelper.instance().localMedia);
    }
}
