/*
 * Fields read from an incoming envelope: its id, its type as one of the MESSAGE_TYPE_ values, and
 * its data.
 */
package com.web.socket.message.models;

public class ReceiveMessage {
    public String id;
    public int type;
    public String data;
}
