/*
 * Holds a message's data with its retry count and state.
 */
package com.media.rtc.media.door.model;

public class ResendModel {
    public int count;
    // 0 等待结果，1 已有结果或正在重发
    public int state;
    public String data;
}
