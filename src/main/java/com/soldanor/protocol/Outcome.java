package com.soldanor.protocol;

/**
 * Why a client message was not delivered: obsolete or duplicate number, or lost (never arrived
 * in time); a lost outcome counts the messages lost.
 */
public final class Outcome {

    public static final Outcome OBSOLETE = new Outcome("OBSOLETE", 1);
    public static final Outcome DUPLICATE = new Outcome("DUPLICATE", 1);
    public static final Outcome LOST = new Outcome("LOST", 1);

    public final String name;
    /** How many messages the outcome is about. */
    public final int count;

    private Outcome(String name, int count) {
        this.name = name;
        this.count = count;
    }

    /** The outcome of {@code count} messages lost together. */
    public static Outcome forLost(int count) {
        return new Outcome(LOST.name, count);
    }

    @Override
    public String toString() {
        return name + (count == 1 ? "" : "(" + count + ")");
    }
}
