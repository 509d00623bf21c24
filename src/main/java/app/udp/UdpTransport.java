/*
 * Carries request and response messages over a UDP socket on a local port, accepting datagrams
 * only from loopback senders. start2 binds the socket and starts a ReceiveThread that feeds each
 * datagram to handleReceived; stop closes it and joins that thread. Outgoing requests from
 * sendRequest are built by MessageUtils and posted to a dedicated HandlerThread that sends them to
 * the loopback address on the same port. A request with an Ack gets a random id, a
 * pendingResponses entry and an AckTimer; the matching response or the timeout removes the entry
 * and calls the Ack. Incoming requests are routed by method name to handlers added with
 * registerHandler.
 */
package app.udp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import androidx.annotation.NonNull;

import com.web.socket.message.MessageConstant;
import com.web.socket.message.MessageUtils;
import com.web.socket.message.models.ReceiveMessage;
import com.web.socket.message.models.Response;
import com.web.socket.utils.ListenerUtils;
import com.web.socket.utils.LoggerUtils;
import com.web.socket.utils.StringUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.socket.SocketEmitter;
import app.socket.SocketEmitter.Ack;
import app.socket.SocketEmitter.MessageAcceptor;
import app.socket.SocketEmitter.MessageHandler;

public class UdpTransport {
    private final String logTag = UdpTransport.class.getSimpleName();

    /**
     * Outgoing sends are posted here so they run one at a time off the caller's thread; the
     * callback returns false and does nothing else, since only Runnables are posted.
     */
    private final HandlerThread handlerThread;
    private final Handler handler;

    /**
     * Both the port the socket binds and the destination port of every outgoing request, so
     * requests are addressed to this same port on the loopback interface.
     */
    private int localPort;
    private ReceiveThread receiver;
    private DatagramSocket socket;

    /**
     * Requests awaiting a reply, keyed by request id; an entry is removed either by the matching
     * response or by its timer.
     */
    private final Hashtable<String, Response> pendingResponses = new Hashtable<>();
    /**
     * Message handlers keyed by the method name carried in incoming requests.
     */
    private final Hashtable<String, SocketEmitter> handlers = new Hashtable<>();

    public static class InstanceHolder {
        private static final UdpTransport instance = new UdpTransport();

        private InstanceHolder() {}

        public static UdpTransport getInstance() {
            return instance;
        }
    }

    public static UdpTransport getInstance() {
        return InstanceHolder.getInstance();
    }

    public UdpTransport() {
        this.handlerThread = new HandlerThread("udp-thread");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                return false;
            }
        });
    }

    /**
     * Each timer owns one background thread and fires once; it is cancelled when the matching
     * reply arrives or when it fires.
     */
    public class AckTimer extends Timer {
        public AckTimer(String id, Ack ack) {
            super();
            // The delay grows with the number of requests already pending: with 5 pending it is
            // 1000 * (10 + 0.5) = 10500 ms, with none it is 10000 ms.
            this.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Ends this timer's thread once it has fired.
                    AckTimer.this.cancel();
                    Response rep = pendingResponses.get(id);
                    if (rep != null) {
                        pendingResponses.remove(id);
                        rep.ack.call(new com.web.socket.message.models.Message(id,
                                MessageUtils.createReturn(MessageConstant.RETURN_CPDE_TIME_OUT, "超时无回应！")));
                    }
                }
            }, (int) (1000 * (10 + 0.1 * pendingResponses.size())));
            // The entry is stored after scheduling; the request is sent only after this, so its
            // reply finds the entry.
            pendingResponses.put(id, new Response(this, ack));
        }
    }

    public class ReceiveThread extends Thread {

        private volatile boolean running;

        public ReceiveThread() {
            super();
            this.running = true;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            super.run();

            // Datagrams longer than 1024 bytes are cut to the buffer size by receive.
            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, 1024);
            while (running && socket != null) {
                try {
                    // Resets the packet length to the full buffer, since each receive shrinks it
                    // to the size of the datagram just read.
                    packet.setData(buffer);
                    socket.receive(packet);
                    handleReceived(packet);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A receive error while this receiver is meant to run shuts the transport
                    // down; after stop() it only ends the loop, so a newer socket stays open.
                    if (running) {
                        UdpTransport.this.stop();
                    }
                }
            }
        }
    }

    /**
     * Returns null when the host cannot be resolved.
     */
    private DatagramPacket createPacket(String host, int port, String data) {
        DatagramPacket packet = null;
        try {
            byte[] bytes = data.getBytes();
            InetAddress addr = InetAddress.getByName(host);
            packet = new DatagramPacket(bytes, bytes.length, addr, port);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return packet;
    }

    /**
     * Any failure while building or sending, such as an unresolvable host or a closed socket, is
     * printed and dropped; the caller is not told.
     */
    private void sendAsync(final String host, final int port, final String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    DatagramPacket packet = createPacket(host, port, data);
                    socket.send(packet);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void sendRequestInternal(String cmd, String clientId, String request, Ack ack) {
        // Only requests with an Ack get an id, so only they can be matched to a response; others
        // are sent with a null id.
        String id = ack != null ? UUID.randomUUID().toString() : null;
        if (ack != null && socket == null) {
            ack.call(new com.web.socket.message.models.Message(id,
                    MessageUtils.createReturn(MessageConstant.RETURN_CPDE_NOT_CONNECTED, "未初始化!")));
            return;
        }
        String message = MessageUtils.createRequest(id, cmd, clientId, request);
        if (ack != null) {
            new AckTimer(id, ack);
        }
        // an empty host resolves to the loopback address
        sendAsync("", localPort, message);
    }

    private void handleReceived(DatagramPacket packet) {
        InetAddress sender = packet.getAddress();
        if (sender == null || !sender.isLoopbackAddress()) {
            LoggerUtils.e(logTag, "消息丢弃，非本机来源【" + (sender == null ? "" : sender.getHostAddress()) + "】");
            return;
        }
        try {
            String responseMessage = new String(packet.getData(), 0, packet.getLength());
            JSONObject json = new JSONObject(responseMessage);
            ReceiveMessage msg = new ReceiveMessage();
            if (json.has("id"))
                msg.id = json.getString("id");
            // type is required: a datagram without it throws JSONException, which the catch below
            // logs, and the datagram is dropped.
            msg.type = json.getInt("type");
            if (json.has("data"))
                msg.data = json.getString("data");
            if (MessageConstant.MESSAGE_TYPE_REQUEST == msg.type) {
                // Requests also need a method name; it selects the MessageHandler from the
                // registered handlers map.
                String cmd = json.getString("method");
                MessageHandler handler = ListenerUtils.getListener(MessageHandler.class, cmd, handlers);
                if (handler == null) {
                    LoggerUtils.e(logTag, "消息处理错误，没有订阅【" + cmd + "】");
                    return;
                }
                // The handler replies through this acceptor, which sends to the address and port
                // the request came from, and only when the request carried an id.
                MessageAcceptor acceptor = new MessageAcceptor() {
                    @Override
                    public void accept(String request) {
                        if (socket == null || socket.isClosed()) {
                            LoggerUtils.e(logTag, "未初始化!");
                            return;
                        }
                        if (!StringUtils.isEmpty(msg.id)) {
                            // 需要回复消息
                            sendAsync(packet.getAddress().getHostAddress(), packet.getPort(), request);
                        }
                    }
                };
                handler.handle(new com.web.socket.message.models.Message(msg.id, msg.data), acceptor);
            } else if (MessageConstant.MESSAGE_TYPE_RESPONSE == msg.type) {
                // A response whose id is unknown or has already timed out finds no entry and is
                // only logged.
                Response rep = pendingResponses.get(msg.id);
                if (rep == null) {
                    LoggerUtils.e(logTag, "消息丢弃，没有接收返回【" + msg.id + "】");
                } else {
                    // Removing the entry and cancelling the timer before calling the Ack means a
                    // later timeout finds no entry for this id.
                    pendingResponses.remove(msg.id);
                    rep.timer.cancel();
                    rep.ack.call(new com.web.socket.message.models.Message(msg.id, msg.data));
                }
            }
        } catch (JSONException e) {
            LoggerUtils.e(logTag, "消息处理错误！" + new String(packet.getData()), e);
        }
    }

    /**
     * Calling this again stops the previous socket first and waits for its receive thread to end,
     * so the port can be bound again.
     */
    public void start2(int port) {
        // localPort is updated even when binding below fails, so later requests still target the
        // new port.
        localPort = port;
        if (socket != null) {
            stop();
        }
        try {
            // Binding throws if the port is in use; the catch then calls stop, leaving socket null
            // so requests with an Ack get the not-connected reply.
            socket = new DatagramSocket(port);
            socket.setBroadcast(true);
            receiver = new ReceiveThread();
            receiver.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            stop();
        }
    }

    /**
     * Clears running before closing the socket, so the receive error caused by the close ends the
     * loop without calling stop again.
     */
    public void stop() {
        if (receiver != null) {
            receiver.setRunning(false);
        }
        if (socket != null) {
            socket.close();
        }
        socket = null;
        // The socket is released only once its receive thread has left receive.
        if (receiver != null && receiver != Thread.currentThread()) {
            // Skipped when stop runs on the receive thread itself, which could never finish
            // joining itself.
            try {
                receiver.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendRequest(String cmd, String clientId, String data, Ack ack) {
        sendRequestInternal(cmd, clientId, data, ack);
    }

    /**
     * A second registration under the same key replaces the first.
     */
    public void registerHandler(String key, SocketEmitter handler) {
        handlers.put(key, handler);
    }
}
