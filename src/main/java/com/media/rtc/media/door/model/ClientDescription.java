package com.media.rtc.media.door.model;

/**
 * A new description starts at 0. RoomSession sets it to 1 on producer and 2 on consume.
 */
public class ClientDescription {
    // 0 未就绪，1 媒体就绪，2 已请求消费
    public int mediaState;
}
