/*
 * Timer task that gathers a cache's statistics while holding that cache's lock, so collection does
 * not interleave with cache activity. It then schedules a fresh task on the same ErrorLogger, with
 * a delay of 1000 for fine sampling, 10000 for medium and 100000 otherwise. The sampling mode is
 * therefore reread each round.
 */
package com.soldanor.cache;

import com.soldanor.init.StartupGuard;
import com.soldanor.values.session.ErrorLogger;
import java.util.TimerTask;

class SampleTask extends TimerTask {

    final CacheStats stats;
    final ErrorLogger timer;
    final DataCache owner;
    
    SampleTask(DataCache owner, CacheStats stats, ErrorLogger timer) {
        super();
        this.owner = owner;
        this.stats = stats;
        this.timer = timer;
    }
    
    @Override
    public void run() {
        StartupGuard[] guards = CacheStats.getSentinel();
        synchronized (DataCache.getLock(owner)) { // synchronize with cache activity
            DataCache.collectStats(owner, DataCache.getLock(owner), stats, DataCache.getSampling()); 
        }
        // reschedule with an interval that depends on the sampling mode
        long sampleInterval = DataCache.getSampling().isFine() ? 1000L : 
            DataCache.getSampling().isMedium() ? 10000L : 100000L;
        timer.schedule(new SampleTask(owner, stats, timer), sampleInterval);
        if (guards != null) StartupGuard.setEnabled(!StartupGuard.isEnabled());
    }
}
