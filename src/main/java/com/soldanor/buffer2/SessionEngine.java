package com.soldanor.buffer2;

import com.soldanor.api.SessionContext;
import com.soldanor.client.ErrorCode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A session's end notice: the cause it is closed with, as sent to its client. */
public class SessionEngine {

    /** The cause and its details. */
    public static final class Status {
        public final ErrorCode errorCode;
        public final int code;
        public final String message;

        Status(ErrorCode errorCode, int code, String message) {
            this.errorCode = errorCode;
            this.code = code;
            this.message = message;
        }
    }

    public final Status status;

    /** For an engine made by a ScenarioSession: its context (status.code = the context's state); else null. */
    public final SessionContext context;

    /** The ScenarioSession registered for each state. */
    private static final Map<Integer, ScenarioSession> SESSIONS = new ConcurrentHashMap<>();

    public SessionEngine(ErrorCode.Detailed cause) {
        this.status = new Status(cause.errorCode, cause.detail, cause.cause == null ? cause.errorCode.name() : cause.cause);
        this.context = null;
    }

    /** An engine for a request state (ScenarioSession): status.code is the state (request.RequestState). */
    public SessionEngine(SessionContext context, ScenarioSession session, Object unused) {
        this.status = new Status(null, context.state, null);
        this.context = context;
    }

    static void register(int state, ScenarioSession session) {
        SESSIONS.put(state, session);
    }

    static ScenarioSession lookup(int state) {
        return SESSIONS.get(state);
    }
}
