package com.soldanor.session;

import com.soldanor.client.ClientStream;
import com.soldanor.init.Config;
import com.soldanor.io.request.RequestInfo;
import com.soldanor.session.bind.BufferedSink;
import com.soldanor.values.Snapshot;
import com.soldanor.values.logging.SessionLogger;

/** What a create or bind request of a stream connection comes with: the connection, the client, the timing. */
public class SessionContext2 {

    private static final SessionLogger logger = new SessionLogger("com.soldanor.session");

    /** The stream timing of the server's sessions (setting names of the session layer's own). */
    public static final class Timing {
        /** Milliseconds a polling connection is held waiting for data. */
        public final long pollIdleTimeout = Config.getLong("session.poll_idle_ms", 10000);
        /** Milliseconds of silence after which a stream connection gets a keepalive. */
        public final long keepalive = Config.getLong("session.keepalive_ms", 5000);

        /** Starts the stream of the connection. */
        public void apply(BufferedSink sink, Policy policy, boolean bind, SessionClient client) {
            sink.onStart();
        }

        public long getPollIdleTimeout() {
            return pollIdleTimeout;
        }
    }

    /** The keepalive the client asked for, as its text. */
    public static final class Policy {
        private final Snapshot keepalive;

        Policy(Snapshot keepalive) {
            this.keepalive = keepalive;
        }

        public Policy getCurrent() {
            return this;
        }

        public Snapshot getSnapshot() {
            return keepalive;
        }
    }

    public final RequestInfo request;
    public final SessionClient client;
    public final Timing timing = new Timing();
    public final Policy policy;

    public SessionContext2(RequestInfo request, ClientStream stream) {
        this.request = request;
        this.client = new SessionClient(request, stream);
        this.policy = new Policy(stream.getKeepalive());
    }

    public SessionLogger getLogger() {
        return logger;
    }
}
