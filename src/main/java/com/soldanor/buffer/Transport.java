package com.soldanor.buffer;

import java.util.Timer;

import com.soldanor.init.Config;

/**
 * One outgoing frame channel of a connection; its frames go out through a ThrottledSender, at most one
 * per send interval (setting {@link #SEND_INTERVAL_SETTING} in ms, -1 = no throttling).
 */
public class Transport {

    public static final String SEND_INTERVAL_SETTING = "stream.send.interval";

    private static final Timer timer = new Timer("transport-flush", true);

    private final FrameWriter channel;
    private final ThrottledSender sender;

    public Transport(FrameWriter channel) {
        this.channel = channel;
        this.sender = new ThrottledSender(this, null);
    }

    /** Sends payload as one frame; a newer frame replaces one still waiting for its turn. */
    public void send(byte[] payload) {
        this.sender.submit(new Frame(payload, false));
    }

    static long sendInterval() {
        return Config.getLong(SEND_INTERVAL_SETTING, -1L);
    }

    static Timer timer() {
        return timer;
    }

    static FrameWriter channelOf(Transport transport) {
        return transport.channel;
    }
}
