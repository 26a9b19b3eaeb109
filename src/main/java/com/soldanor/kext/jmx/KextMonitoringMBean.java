package com.soldanor.kext.jmx;

import com.soldanor.monitoring.BaseMonitoringMBean;

/**
 * Convenience (abstract) superclass for implementing Adapter MBeans.
 * 
 */
public abstract class KextMonitoringMBean extends BaseMonitoringMBean implements KextBaseMBean {

    /**
     * Monitoring flag.
     *
     * @return <code>true</code> iff monitoring is active
     */
    @Override
    public boolean isMonitoringEnabled() {
        // Only delegates. The monitoring state is held by BaseMonitoringMBean.
        return super.isMonitoringEnabled();
    }

    /**
     * Asks the bean to sample some dynamic statistics that may characterize its state.
     */
    @Override
    public abstract void takeSample();
}
