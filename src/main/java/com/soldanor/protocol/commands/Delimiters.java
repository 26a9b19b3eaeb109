package com.soldanor.protocol.commands;

/** The separators of command lines. */
final class Delimiters {

    static final Delimiters DEFAULT = new Delimiters('|');

    /** Between the field names of a subscription. */
    final char FIELD;

    private Delimiters(char field) {
        this.FIELD = field;
    }
}
