/*
 * Holds a message's id and data; toString prints both, with a null shown as "null".
 */
package com.web.socket.message.models;

public class Message {
    public String id;
    public String data;

    public Message(String id, String data) {
        this.id = id;
        this.data = data;
    }

    @Override
    public String toString() {
        return "Message{id=" + id + ", data=" + data + "}";
    }
}
