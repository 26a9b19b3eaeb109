package com.soldanor.protocol.batch;

import com.soldanor.p.text.Token;

/** The marks of the update stream's text. */
final class Markers {

    static final Token END_OF_RECORD = new Token("\r\n");

    private Markers() {
    }
}
