/*
 * Writes each monitor sample as one comma-separated line through the logger its tab setting names,
 * and keeps the parent's interval check in sample. Before the first line, write logs a header of
 * the field names, led by "time" when timestamps are on, so the header and the values keep the
 * same column order.
 */
package com.soldanor.logging;

import com.soldanor.init.IntervalSetting;
import com.soldanor.init.Logger;
import com.soldanor.monitoring.ServerStatistics;

/**
 * The CSV monitor log: at the interval its setting gives ({@link MonitorSetup}), it writes the
 * sampled statistics as one line, after a header line written once.
 */
public class TabCollector extends TextCollector {

    /**
     * Set on the first write, so each instance logs its header only once.
     */
    private boolean headerWritten;

    public TabCollector(boolean withTimestamp) {
        super(withTimestamp);
    }

    @Override
    IntervalSetting config() {
        return MonitorSetup.getTabConfig();
    }

    public String getSep() {
        return ",";
    }

    @Override
    void write(StringBuilder line, ServerStatistics stats, long now) {
        if (!headerWritten) {
            headerWritten = true;
            StringBuilder header = new StringBuilder();
            fillHeader(header);
            Logger.getLogger(config().getName()).info(header.toString());
        }
        if (useTimestamp) {
            line.append(time(now)).append(getSep());
        }
        fillSample(line, stats);
    }

    public void fillHeader(StringBuilder header) {
        header.append(useTimestamp ? "time" + getSep() : "").append(String.join(getSep(), NAMES));
    }

    @Override
    protected void fillSample(StringBuilder line, ServerStatistics stats) {
        Object[] values = values(stats);
        // The separator goes before every value but the first, so the values 1, 2, 3 give "1,2,3".
        for (int i = 0; i < values.length; i++) {
            line.append(i == 0 ? "" : getSep()).append(values[i]);
        }
    }
}
