package com.soldanor.values.session;

import com.soldanor.init.Logger;
import java.util.Timer;

/**
 * A named daemon timer that also logs the errors of the tasks it runs, under its name.
 */
public class ErrorLogger extends Timer {

    private static ErrorLogger instance;

    private final Logger log;

    public ErrorLogger(String name) {
        super(name, true);
        this.log = Logger.getLogger(name);
    }

    /** The shared timer, started on first use. */
    public static synchronized ErrorLogger getInstance() {
        if (instance == null) {
            instance = new ErrorLogger(ErrorLogger.class.getName());
        }
        return instance;
    }

    public void logError(String message, Throwable error) {
        log.error(message, error);
    }
}
