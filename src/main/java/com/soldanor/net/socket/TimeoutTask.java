package com.soldanor.net.socket;

import java.io.IOException;
import java.util.TimerTask;

/**
 * Ends the reading of a PROXY-protocol header that takes too long, by closing its channel;
 * does nothing once the header is read.
 */
class TimeoutTask extends TimerTask {

    private final SocketResponseReader reader;

    TimeoutTask(SocketResponseReader reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        if (SocketResponseReader.getReadBuffer(reader) != null) {
            try {
                SocketResponseReader.getChannel(reader).close();
            } catch (IOException e) {
                // the channel is closed anyway
            }
        }
    }
}
