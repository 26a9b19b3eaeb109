package com.soldanor.query;

import java.util.Date;

/**
 * Constants of the request layer.
 */
public final class Constants {

    /**
     * The date the served resources count as last modified: the start of the server
     * (whole seconds, as HTTP dates carry them).
     */
    public static final Date LAST_MODIFIED = new Date(System.currentTimeMillis() / 1000 * 1000);

    private Constants() {
    }
}
