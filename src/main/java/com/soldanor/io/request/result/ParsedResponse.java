package com.soldanor.io.request.result;

import java.util.Arrays;

/** What a read of a connection's channel found: four flags, kept in the order given. */
public class ParsedResponse {

    private final boolean[] flags;

    public ParsedResponse(boolean a, boolean b, boolean c, boolean d) {
        this.flags = new boolean[] {a, b, c, d};
    }

    @Override
    public String toString() {
        return Arrays.toString(flags);
    }
}
