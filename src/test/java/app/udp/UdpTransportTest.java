/*
 * Exercises UdpTransport on one local port. A request sent with sendRequest reaches the handler
 * registered for its command, and that handler's reply comes back to the ack with the request's
 * id. The transport must still answer after repeated start2 and stop calls. Requests nobody
 * answers time out, and a request before any start is answered with NOT_CONNECTED. Each test binds
 * to a port found free when probed and stops the transport afterwards.
 */
package app.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.socket.SocketEmitter.MessageHandler;

import com.web.socket.message.MessageConstant;
import com.web.socket.message.MessageUtils;
import com.web.socket.message.models.Message;

import java.net.DatagramSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UdpTransportTest {
    private final UdpTransport transport = new UdpTransport();
    /**
     * Acks arrive on the transport's threads; the blocking queue lets a test wait for them with a
     * time limit.
     */
    private final BlockingQueue<Message> acks = new LinkedBlockingQueue<>();

    @After
    public void tearDown() {
        transport.stop();
    }

    /**
     * Port 0 lets the system choose a free port; the probe socket is closed on return so the
     * transport can bind that port.
     */
    private static int freePort() throws Exception {
        try (DatagramSocket probe = new DatagramSocket(0)) {
            return probe.getLocalPort();
        }
    }

    /**
     * Fails when no ack comes within the given seconds; otherwise parses the ack's data, which is
     * a createReturn JSON with code and data.
     */
    private JSONObject nextAck(long seconds) throws Exception {
        Message ack = acks.poll(seconds, TimeUnit.SECONDS);
        assertNotNull("no ack within " + seconds + " s", ack);
        return new JSONObject(ack.data);
    }

    /** Registers "echo", which answers "pong:" and the request's data; seen gets each request. */
    private void registerEcho(BlockingQueue<Message> seen) {
        // The cast fixes the lambda's target type as MessageHandler.
        transport.registerHandler("echo", (MessageHandler) (message, acceptor) -> {
            seen.add(message);
            try {
                JSONObject reply = new JSONObject();
                // The request id is copied into the reply, and the ack is expected to carry that
                // same id.
                reply.put("id", message.id);
                reply.put("type", MessageConstant.MESSAGE_TYPE_RESPONSE);
                // The reply's data is itself a createReturn JSON string, so code and data are
                // nested inside it.
                reply.put("data", MessageUtils.createReturn(MessageConstant.RETURN_CPDE_SUCCESS, "pong:" + message.data));
                acceptor.accept(reply.toString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void answeredRequestReturnsHandlersDataToAck() throws Exception {
        BlockingQueue<Message> seen = new LinkedBlockingQueue<>();
        registerEcho(seen);
        transport.start2(freePort());

        transport.sendRequest("echo", "client-1", "ping", acks::add);

        Message request = seen.poll(5, TimeUnit.SECONDS);
        assertNotNull("handler not called", request);
        assertEquals("ping", request.data);
        Message ack = acks.poll(5, TimeUnit.SECONDS);
        assertNotNull("no ack", ack);
        // The ack carries the id that the handler saw on the request.
        assertEquals(request.id, ack.id);
        JSONObject result = new JSONObject(ack.data);
        assertEquals(MessageConstant.RETURN_CPDE_SUCCESS, result.getInt("code"));
        assertEquals("pong:ping", result.getString("data"));
    }

    @Test
    public void startAgainOrAfterStopStillAnswers() throws Exception {
        registerEcho(new LinkedBlockingQueue<>());
        int port = freePort();
        transport.start2(port);
        assertEchoAnswered();
        // Each restart races the old receiver; a few rounds make a lost one show.
        for (int round = 0; round < 4; round++) {
            // Calling start2 again on a running transport with the same port must leave it
            // answering.
            transport.start2(port);
            assertEchoAnswered();
            transport.stop();
            // After stop, the same port is bound again.
            transport.start2(port);
            assertEchoAnswered();
        }
    }

    private void assertEchoAnswered() throws Exception {
        transport.sendRequest("echo", "client-1", "ping", acks::add);
        assertEquals("pong:ping", nextAck(5).getString("data"));
    }

    @Test
    public void silentHandlerAndUnknownCmdBothTimeOut() throws Exception {
        transport.registerHandler("silent", (MessageHandler) (message, acceptor) -> { });
        transport.start2(freePort());

        // "silent" has a handler that never replies and "unknown" has none; both must end in
        // TIME_OUT.
        transport.sendRequest("silent", "client-1", "a", acks::add);
        transport.sendRequest("unknown", "client-1", "b", acks::add);

        // the real timer is 10 s plus 0.1 s per request already pending
        assertEquals(MessageConstant.RETURN_CPDE_TIME_OUT, nextAck(15).getInt("code"));
        // The second request had one request pending before it, so its timer is 10.1 s and comes
        // right after the first.
        assertEquals(MessageConstant.RETURN_CPDE_TIME_OUT, nextAck(5).getInt("code"));
    }

    @Test
    public void requestBeforeStartIsNotConnected() throws Exception {
        // start2 was never called, so the ack comes at once with NOT_CONNECTED, within 1 s.
        transport.sendRequest("echo", "client-1", "ping", acks::add);

        assertEquals(MessageConstant.RETURN_CPDE_NOT_CONNECTED, nextAck(1).getInt("code"));
    }
}
