package com.soldanor.subscription;

/**
 * The obfuscator's switches read by TableSubscription's loops: {@link #value()} is never 0 and
 * {@link #flag()} always 0, so every loop runs to its end.
 */
final class LoopGuard {

    private static int value = 1;

    static int value() {
        return value;
    }

    static int flag() {
        return 0;
    }

    static void set(int n) {
        value = n;
    }
}
