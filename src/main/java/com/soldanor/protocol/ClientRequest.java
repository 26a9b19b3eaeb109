package com.soldanor.protocol;

import com.soldanor.connection.Logger;
import com.soldanor.values.Snapshot;

/**
 * A message a client sent in its session: its text, the sequence it belongs to (key), its
 * progressive number in that sequence (null if unnumbered), whether the sequence is delivered in
 * order (serialized) and the logger of the connection it came on.
 */
public class ClientRequest {

    public Logger logger;
    private final Snapshot message;
    private final String key;
    private final boolean serialized;
    private final Integer sequence;
    private final boolean urgent;

    /** urgent: the numbering of the sequence starts at 0 instead of 1. */
    public ClientRequest(Snapshot message, String key, boolean serialized, Integer sequence, boolean urgent,
            Logger logger) {
        this.message = message;
        this.key = key;
        this.serialized = serialized;
        this.sequence = sequence;
        this.urgent = urgent;
        this.logger = logger;
    }

    public Snapshot getMessage() {
        return message;
    }

    public String getKey() {
        return key;
    }

    public boolean isSerialized() {
        return serialized;
    }

    public Integer getSequence() {
        return sequence;
    }

    public boolean isUrgent() {
        return urgent;
    }
}
