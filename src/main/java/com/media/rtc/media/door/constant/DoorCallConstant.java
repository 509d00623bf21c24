package com.media.rtc.media.door.constant;

/**
 * Door messages travel as requests whose method is MEAAGE_TYPE; their data's "type" is one of the
 * DOOR_MESSAGE_TYPE_ values.
 */
public class DoorCallConstant {
    /**
     * Door and room requests differ by method, so both can reuse producer, consume and process as
     * type values.
     */
    public static final String MEAAGE_TYPE = "door";

    public static final String DOOR_MESSAGE_TYPE_OFFER = "offer";
    public static final String DOOR_MESSAGE_TYPE_ANSWER = "answer";
    public static final String DOOR_MESSAGE_TYPE_PRODUCER = "producer";
    public static final String DOOR_MESSAGE_TYPE_CONSUME = "consume";
    public static final String DOOR_MESSAGE_TYPE_PROCESS = "process";
    /**
     * Written with a hyphen, while room types use underscores.
     */
    public static final String DOOR_MESSAGE_TYPE_HANG_UP = "hang-up";

    /**
     * Call states, not message types.
     */
    public static final String CALL_STATE_CALLING = "calling";
    public static final String CALL_STATE_CONNECT = "connect";
}
