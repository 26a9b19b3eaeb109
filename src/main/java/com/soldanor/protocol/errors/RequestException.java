package com.soldanor.protocol.errors;

import com.soldanor.access.errors.ValidationException;
import com.soldanor.protocol.Outcome;

/** A subscription whose request text is malformed (e.g. an unknown mode). */
public class RequestException extends ValidationException {

    public RequestException(String msg) {
        super(msg);
    }

    private Outcome outcome;

    /** A client message refused, with why (obsolete or duplicate number). */
    public RequestException(String msg, Outcome outcome) {
        super(msg);
        this.outcome = outcome;
    }

    public Outcome getOutcome() {
        return outcome;
    }
}
