package com.web.socket.message;

/**
 * Result codes and message types shared by the UDP and WebSocket envelopes.
 */
public class MessageConstant {
    /**
     * The numbers follow HTTP status codes; 486 is SIP's Busy Here.
     */
    public static final int RETURN_CPDE_SUCCESS = 200;
    public static final int RETURN_CPDE_NON_EXIST = 404;
    public static final int RETURN_CPDE_TIME_OUT = 408;
    public static final int RETURN_CODE_BUSY = 486;
    public static final int RETURN_CPDE_NOT_CONNECTED = 503;

    /**
     * Value of the envelope's "type" field; replies carry MESSAGE_TYPE_RESPONSE.
     */
    public static final int MESSAGE_TYPE_REQUEST = 1;
    public static final int MESSAGE_TYPE_RESPONSE = 2;
}
