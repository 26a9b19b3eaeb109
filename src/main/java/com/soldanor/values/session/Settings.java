package com.soldanor.values.session;

/** The settings of a pool as the limits see them: its name and its two thread counts. */
public final class Settings {
    private final String name;
    private final int primaryConcurrency;
    private final int secondaryConcurrency;

    public Settings(String name, int primaryConcurrency, int secondaryConcurrency) {
        this.name = name;
        this.primaryConcurrency = primaryConcurrency;
        this.secondaryConcurrency = secondaryConcurrency;
    }

    public String getName() {
        return name;
    }

    public int getPrimaryConcurrency() {
        return primaryConcurrency;
    }

    public int getSecondaryConcurrency() {
        return secondaryConcurrency;
    }
}
