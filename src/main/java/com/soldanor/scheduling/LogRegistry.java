package com.soldanor.scheduling;

import com.soldanor.init.Logger;

/** The logger of the scheduling workers. */
class LogRegistry {
    private static final Logger LOGGER = Logger.getLogger("com.soldanor.scheduling");

    static Logger getLogger() {
        return LOGGER;
    }
}
