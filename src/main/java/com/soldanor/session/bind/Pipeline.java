package com.soldanor.session.bind;

import com.soldanor.buffer2.StreamState;
import com.soldanor.client.request.RequestException;
import com.soldanor.d.session.SessionHandler;
import com.soldanor.d.session.StreamStatus;
import com.soldanor.io.request.ConnectionPhase;
import com.soldanor.stream.ScenarioConfig;
import com.soldanor.stream.SubscriptionException;
import com.soldanor.stream.buffer.Listener;

import java.util.ArrayDeque;

/** The sends queued on a session's stream connection, and how that connection ends. */
class Pipeline {

    final Listener session;
    private final SessionHandler handler;
    private final ArrayDeque<SendAction> queue = new ArrayDeque<>();
    private long acknowledged;
    private ConnectionPhase phase;
    private ScenarioConfig output;

    Pipeline(Listener session, SessionHandler handler) {
        this.session = session;
        this.handler = handler;
    }

    /** How the connection ended, or null while it has not. */
    ConnectionPhase getChannel() {
        return phase;
    }

    void end(ConnectionPhase phase) {
        this.phase = phase;
    }

    /** The kind of the connection. */
    ScenarioConfig getOutput() {
        return output;
    }

    void setOutput(ScenarioConfig output) {
        this.output = output;
    }

    synchronized void submit(SendAction action, StreamStatus status, StreamState state, Long timeout, boolean force)
            throws SubscriptionException, RequestException {
        if (!status.isStreaming()) {
            throw new SubscriptionException("The stream of session " + session.getSessionId() + " is closed");
        }
        queue.add(action);
        if (force) {
            flushTo(true);
        }
    }

    synchronized boolean isDrained() {
        return queue.isEmpty();
    }

    /** Runs the queued sends, all or the first; true if some are left (else a close put off till now is done). */
    synchronized boolean flushTo(boolean all) {
        do {
            SendAction action = queue.poll();
            if (action == null) {
                break;
            }
            action.run();
        } while (all);
        if (queue.isEmpty()) {
            SessionBinder2.getServices().engine.requestDone(session.getSessionId());
        }
        return !queue.isEmpty();
    }

    /** Counts the bytes written on the connection. */
    synchronized void acknowledge(long bytes) {
        acknowledged += bytes;
    }
}
