package com.soldanor.interfaces.metadata;

/** The counts of one item of a closed table: updates sent, lost and filtered out. */
public class SubscriptionStatistics {

    private final long total;
    private final long lost;
    private final long filtered;

    public SubscriptionStatistics(long total, long lost, long filtered) {
        this.total = total;
        this.lost = lost;
        this.filtered = filtered;
    }

    public long getTotal() {
        return total;
    }

    public long getLost() {
        return lost;
    }

    public long getFiltered() {
        return filtered;
    }
}
