package com.soldanor.kext.monitor;

import com.soldanor.monitoring.ServerStatistics;

/**
 * Convenience superclass of the (abstract) monitor bean supplied by an extension.
 *
 */
public abstract class KextMonitorInternalBean extends ServerStatistics {

    /**
     * Callback from <em>take sample</em>.
     * 
     */
    @Override
    public void onSample() {
        // Only delegates. An override that skips super also skips the ServerStatistics sampling
        // step.
        super.onSample();
    }
}
