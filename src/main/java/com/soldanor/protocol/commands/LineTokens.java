package com.soldanor.protocol.commands;

import com.soldanor.p.text.Token;

/** The marks of command lines. */
final class LineTokens {

    static final Token END = new Token("\r\n");

    private LineTokens() {
    }
}
