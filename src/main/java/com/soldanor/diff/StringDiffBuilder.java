package com.soldanor.diff;

/**
 * Writes a difference as text (the TLCP-diff form): operations come in rounds of copy, add and
 * delete, each with its count (an operation not needed gets count 0); an add is followed by its
 * chars. A count is written in base 26, its last digit a lower-case letter and the others
 * upper-case. The old value's chars left after the last operation are dropped.
 */
class StringDiffBuilder extends DiffBuilder {

    private static final int COPY = 0;
    private static final int ADD = 1;
    private static final int DELETE = 2;

    private final StringBuilder out;
    private int next = COPY;

    /** Writes into {@code out}, or into a new buffer when null. */
    StringDiffBuilder(StringBuilder out) {
        this.out = out != null ? out : new StringBuilder();
    }

    private void moveTo(int op) {
        while (next != op) {
            writeCount(0);
            next = (next + 1) % 3;
        }
        next = (next + 1) % 3;
    }

    private void writeCount(int n) {
        int digits = 1;
        for (int v = n / 26; v > 0; v /= 26) {
            digits++;
        }
        char[] c = new char[digits];
        c[digits - 1] = (char) ('a' + n % 26);
        n /= 26;
        for (int i = digits - 2; i >= 0; i--) {
            c[i] = (char) ('A' + n % 26);
            n /= 26;
        }
        out.append(c);
    }

    @Override
    void keep(int n) {
        moveTo(COPY);
        writeCount(n);
    }

    @Override
    void insert(String text) {
        moveTo(ADD);
        writeCount(text.length());
        out.append(text);
    }

    @Override
    void delete(int n) {
        moveTo(DELETE);
        writeCount(n);
    }

    @Override
    String build() {
        return out.toString();
    }
}
