package com.soldanor.logging;

import com.soldanor.init.IntervalSetting;
import com.soldanor.init.Logger;
import com.soldanor.monitoring.ServerStatistics;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The text monitor log: at the interval its setting gives ({@link MonitorSetup}), it writes the
 * sampled statistics as one block of "name value" lines to the logger of the setting.
 */
public class TextCollector {

    final boolean useTimestamp;
    private long lastWritten = -1;

    public TextCollector(boolean useTimestamp) {
        this.useTimestamp = useTimestamp;
    }

    /** The setting this log follows. */
    IntervalSetting config() {
        return MonitorSetup.getTextConfig();
    }

    /** Writes the sample if the log is on and a new interval has begun since the last one written. */
    public void sample(ServerStatistics stats, long now) {
        int seconds = MonitorSetup.getLevel(config());
        if (seconds < 0) {
            return;
        }
        if (seconds > 0 && lastWritten >= 0 && now / (seconds * 1000L) == lastWritten / (seconds * 1000L)) {
            return;
        }
        lastWritten = now;
        StringBuilder text = new StringBuilder();
        write(text, stats, now);
        Logger.getLogger(config().getName()).info(text.toString());
    }

    void write(StringBuilder text, ServerStatistics stats, long now) {
        if (useTimestamp) {
            text.append(time(now)).append('\n');
        }
        fillSample(text, stats);
    }

    static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    protected void fillSample(StringBuilder text, ServerStatistics stats) {
        Object[] values = values(stats);
        for (int i = 0; i < NAMES.length; i++) {
            text.append(NAMES[i]).append(' ').append(values[i]).append('\n');
        }
    }

    static final String[] NAMES = {
        "sessions", "max sessions", "total sessions", "connections", "max connections",
        "total connections", "threads", "peak threads", "used memory", "free memory",
        "max memory", "heap", "gc count", "cpu load", "data adapters", "metadata adapters"
    };

    static Object[] values(ServerStatistics s) {
        return new Object[] {
            s.getCurrentSessions(), s.getMaxSessions(), s.getTotalSessions(), s.getCurrentConnections(),
            s.getMaxConnections(), s.getTotalConnections(), s.getActiveThreads(), s.getPeakThreads(),
            s.getUsedMemory(), s.getFreeMemory(), s.getMaxMemory(), s.getHeapSize(), s.getGcCount(),
            String.format("%.2f", s.getCpuLoad()), s.getDataAdapterCount(), s.getMetadataAdapterCount()
        };
    }
}
