package com.soldanor.stats;

/** Rounding of the values the beans show. */
public final class StatsMath {

    private StatsMath() {
    }

    /** The value rounded to 2 decimals; not a number (or infinite) gives 0. */
    public static Double normalize(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0.0;
        }
        return Math.round(value * 100) / 100.0;
    }
}
