package com.soldanor.init;

/**
 * A logger named by three parts; its consistency checks run when the category logs at TRACE.
 */
public class LogCategory extends Tracer {

    protected LogCategory(String a, String b, String c) {
        super(a, b, c);
    }

    public static LogCategory create(String a, String b, String c) {
        return new LogCategory(a, b, c);
    }

    public boolean isCheckEnabled() {
        return isTraceEnabled();
    }
}
