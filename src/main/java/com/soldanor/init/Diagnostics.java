package com.soldanor.init;

/** The category logger of the TLS engine's debug traces. */
public class Diagnostics extends Tracer {

    protected Diagnostics(String area, String subject, String detail) {
        super(area, subject, detail);
    }

    public static Diagnostics create(String area, String subject, String detail) {
        return new Diagnostics(area, subject, detail);
    }

    public void logDebug(String message) {
        debug(message);
    }

    public void logException(String message, Throwable error) {
        target.debug(message, error);
    }
}
