package com.soldanor.engine.close;

import com.soldanor.buffer2.SessionEngine;
import com.soldanor.client.ErrorCode;
import com.soldanor.stream.ScenarioConfig;

/** The causes the server closes a session with. */
public enum CloseReason {
    EXPIRED(ErrorCode.EXPIRED), BIND_FAILED(ErrorCode.BIND_FAILED), RECONNECTED(ErrorCode.RECONNECTED),
    CONFLICT(ErrorCode.CONFLICT), DEFAULT(ErrorCode.GENERIC);

    private final ErrorCode code;

    CloseReason(ErrorCode code) {
        this.code = code;
    }

    public SessionEngine create() {
        return new SessionEngine(code.describe());
    }

    /** The cause for a session whose connection of the given kind ended without a rebind. */
    public static CloseReason forScenario(ScenarioConfig scenario) {
        return EXPIRED;
    }
}
