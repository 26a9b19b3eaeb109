package com.soldanor.core;

import com.soldanor.io.request.ConnectionInfo;
import com.soldanor.session.SessionContext2;

/** The keepalive interval of a stream connection: the one the client asked for, else the server's. */
public final class KeepaliveCalculator {

    private KeepaliveCalculator() {
    }

    public static long compute(SessionContext2.Policy policy, ConnectionInfo client, SessionContext2.Timing timing) {
        if (policy.getSnapshot() != null) {
            return Long.parseLong(policy.getSnapshot().asString());
        }
        return timing.keepalive;
    }
}
