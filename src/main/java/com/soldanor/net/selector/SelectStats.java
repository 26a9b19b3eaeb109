package com.soldanor.net.selector;

import com.soldanor.init.Reporter;

/** Statistics of a selector loop's rounds since the last report. */
public class SelectStats {

    public long totalTime;
    public long maxTime;
    public long maxLoop;
    public long keySum;
    public long lastReport;
    public long selectCount;
    public long zeroSelects;

    /** Starts a new period at the given time. */
    public void update(long now) {
        lastReport = now;
    }

    /** Logs the figures of the period that ends now; with reset, starts the next one. */
    public void report(Reporter reporter, long now, boolean reset) {
        reporter.debug("selects=" + selectCount + " empty=" + zeroSelects
                + " avgKeys=" + (selectCount == 0 ? 0 : keySum / selectCount)
                + " workMillis=" + totalTime + " maxWork=" + maxTime + " maxLoop=" + maxLoop
                + " periodMillis=" + (now - lastReport));
        if (reset) {
            clear();
        }
    }

    public void clear() {
        totalTime = 0;
        maxTime = 0;
        maxLoop = 0;
        keySum = 0;
        selectCount = 0;
        zeroSelects = 0;
    }
}
