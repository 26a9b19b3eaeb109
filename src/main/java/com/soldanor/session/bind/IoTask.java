package com.soldanor.session.bind;

import com.soldanor.engine.buffer2.BoundSession;

/** One stream connection of a session: the session and the sink the connection writes through. */
class IoTask {

    final BoundSession session;
    private final BufferedSink connection;

    IoTask(BoundSession session, BufferedSink connection) {
        this.session = session;
        this.connection = connection;
    }

    static BufferedSink connectionOf(IoTask task) {
        return task.connection;
    }
}
