package com.soldanor.engine;

/** What a drained update is, as the session's stream marks it. */
public enum UpdateKind {
    EMPTY, ENDOFSNAPSHOT, CLEARSNAPSHOT, SNAPSHOT
}
