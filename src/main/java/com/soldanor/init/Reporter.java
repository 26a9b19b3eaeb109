package com.soldanor.init;

/** The category logger of a selector loop's traces, status and metrics. */
public class Reporter extends Tracer {

    protected Reporter(String area, String subject, String detail) {
        super(area, subject, detail);
    }

    public static Reporter create(String area, String subject, String detail) {
        return new Reporter(area, subject, detail);
    }

    /** True when the details of this category (debug level) are off. */
    public boolean isDisabled() {
        return !isDebugEnabled();
    }

    /** A detail line of this category, logged at trace level. */
    public void detail(String message) {
        trace(message);
    }
}
