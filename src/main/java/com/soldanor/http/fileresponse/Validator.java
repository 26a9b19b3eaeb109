package com.soldanor.http.fileresponse;

import com.soldanor.io.request.Context;

/**
 * Checks what a listener may serve.
 */
public final class Validator {

    private Validator() {
    }

    /** Whether the listener may serve streams: every listener may, none is restricted yet. */
    public static boolean isStreamable(Context ctx) {
        return true;
    }
}
