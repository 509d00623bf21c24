/*
 * Parsed room message: result code, type, room, data and member ids.
 */
package com.media.rtc.media.room.model;

public class RoomModel {
    public int code;
    public String type;
    public String roomId;
    public String data;
    public String clientId;
    public String[] clientIds;
}
