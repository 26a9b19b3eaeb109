package com.soldanor.values.logging;

import com.soldanor.init.Logger;

/** The logger of the session layer's events. */
public class SessionLogger extends Logger {

    public SessionLogger(String name) {
        super(name);
    }
}
