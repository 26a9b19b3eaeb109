/*
 * Rebuilds the new value from the old one and a text difference. One cursor walks the patch,
 * reading counts and added chars in turn.
 */
package com.soldanor.diff;

/** Applies a difference written by {@link StringDiffBuilder} to the old value. */
class DiffPatchCalculator {

    private final String patch;
    private final String base;
    private int pos;

    DiffPatchCalculator(String patch, String base) {
        this.patch = patch;
        this.base = base;
    }

    /**
     * Reads one base-26 count: upper-case letters are the leading digits and a lower-case letter
     * ends the count, so "Bc" gives 1*26+2 = 28.
     */
    private int readCount() {
        int n = 0;
        char c;
        while ((c = patch.charAt(pos++)) >= 'A' && c <= 'Z') {
            n = n * 26 + (c - 'A');
        }
        if (c < 'a' || c > 'z') {
            throw new IllegalArgumentException("Bad count in difference at " + (pos - 1));
        }
        return n * 26 + (c - 'a');
    }

    /** The new value. */
    String apply() {
        StringBuilder out = new StringBuilder();
        int from = 0;
        int op = 0;
        while (pos < patch.length()) {
            int n = readCount();
            if (op == 0) {
                out.append(base, from, from + n);
                from += n;
            } else if (op == 1) {
                out.append(patch, pos, pos + n);
                pos += n;
            } else {
                from += n;
            }
            // Operations cycle copy, add, delete; for example, "dbyc" on "hello" copies "hel",
            // adds "y" and deletes 2, giving "hely".
            op = (op + 1) % 3;
        }
        return out.toString();
    }
}
