package com.soldanor.monitoring;

/**
 * A receiver of every statistics sample (the statistics item of the monitor data adapter).
 * It reports {@link #isActive()} true once it was unsubscribed: it is then dropped.
 */
public interface InfoSource {

    String getName();

    boolean isActive();

    void sendItemStats(ServerStatistics stats);
}
