package com.soldanor.p.text;

/** A one-char separator of protocol text. */
public final class Separator {

    private final char c;

    public Separator(char c) {
        this.c = c;
    }

    @Override
    public String toString() {
        return String.valueOf(c);
    }
}
