package com.soldanor.session.bind;

import com.soldanor.init.StartupGuard;

/** Holder of the guards of the packed code: none is set (callers expect null). */
final class SessionConfig {

    private static StartupGuard[] guards;

    private SessionConfig() {
    }

    static StartupGuard[] getGuards() {
        return guards;
    }

    static void setGuards(StartupGuard[] value) {
        guards = value;
    }

    static StartupGuard[] guards() {
        return guards;
    }
}
