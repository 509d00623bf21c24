/*
 * Room signalling type names. Most requests pair with an _ack type for the server's reply; leave
 * has no ack.
 */
package com.media.rtc.media.room.constant;

/**
 * Room messages travel as requests whose method is MEAAGE_TYPE; their data's "type" is one of the
 * ROOM_MESSAGE_TYPE_ values.
 */
public class RoomCallConstant {
    /**
     * RoomSession passes this as the type of every message it sends through MessageSender.
     */
    public static final String MEAAGE_TYPE = "room";

    public static final String ROOM_MESSAGE_TYPE_JOIN = "join";
    public static final String ROOM_MESSAGE_TYPE_JOIN_ACK = "join_ack";
    public static final String ROOM_MESSAGE_TYPE_PRODUCER = "producer";
    public static final String ROOM_MESSAGE_TYPE_PRODUCER_ACK = "producer_ack";
    public static final String ROOM_MESSAGE_TYPE_CONSUME = "consume";
    public static final String ROOM_MESSAGE_TYPE_CONSUME_ACK = "consume_ack";
    public static final String ROOM_MESSAGE_TYPE_PROCESS = "process";
    public static final String ROOM_MESSAGE_TYPE_PROCESS_ACK = "process_ack";
    public static final String ROOM_MESSAGE_TYPE_HEARTBEAT = "heartbeat";
    public static final String ROOM_MESSAGE_TYPE_HEARTBEAT_ACK = "heartbeat_ack";
    public static final String ROOM_MESSAGE_TYPE_LEAVE = "leave";
}
