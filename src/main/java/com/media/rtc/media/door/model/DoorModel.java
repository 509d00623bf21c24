/*
 * Holds a door reply's result code, data text and client id.
 */
package com.media.rtc.media.door.model;

public class DoorModel {
    public int code;
    public String data;
    public String clientId;
}
