package com.soldanor.net.socket;

import java.io.IOException;

/** A failure to read a PROXY-protocol header from its channel. */
public class ChannelReadException extends IOException {

    public ChannelReadException(String message) {
        super(message);
    }
}
