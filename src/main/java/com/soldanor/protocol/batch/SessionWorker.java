package com.soldanor.protocol.batch;

import java.util.concurrent.Executor;

/** Runs the sends of a {@link StreamSession} on the session's executor, in order. */
public class SessionWorker {

    final StreamSession session;
    private final Executor executor;

    public SessionWorker(StreamSession session, Executor executor) {
        this.session = session;
        this.executor = executor;
    }

    /** Sends what the encoder holds. */
    public void flush() {
        executor.execute(new FlushTask(this));
    }

    /** Sends the text after what the encoder holds. */
    public void sendText(String text) {
        executor.execute(new SendTextTask(this, text));
    }
}
