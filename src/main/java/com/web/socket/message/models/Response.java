package com.web.socket.message.models;

import app.socket.SocketEmitter;

import java.util.Timer;

/**
 * A request waiting for its reply: the time-out timer and the ack that gets the result.
 */
public class Response {
    public Timer timer;
    public SocketEmitter.Ack ack;

    public Response(Timer timer, SocketEmitter.Ack ack) {
        this.timer = timer;
        this.ack = ack;
    }
}
