package com.soldanor.system;

import com.soldanor.init.Logger;

/** Where the failures that a data adapter reports end: they are logged as fatal for the server. */
public class FailureHandler {

    private static final Logger logger = Logger.getLogger(FailureHandler.class.getName());

    public static void handle(String text) {
        logger.fatal("A data adapter reported a failure and no longer sends its items' events " + text);
    }
}
