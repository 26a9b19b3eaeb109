package com.soldanor.kext.monitor;

import com.soldanor.logging.EditionInfoPublisher;
import com.soldanor.interfaces.data.ItemEventListener;
import com.soldanor.monitoring.ServerStatistics;

import java.util.HashMap;

/**
 * Version of the {@link EditionInfoPublisher} that 
 * lets extensions fill the events of their own monitor beans.
 *
 */
public abstract class KextExtensibleEventsCollector extends EditionInfoPublisher {

    /**
     * Constructor.
     * 
     * @param tabName Source item name.
     * @param producer Listener receiving the events.
     * @param logger Passed on to the superclass.
     */
    public KextExtensibleEventsCollector(String tabName, ItemEventListener producer, Object logger) {
        super(tabName, producer, logger);
    }

    /**
     * Serializes the stats into the user object.
     * Extension beans are handed to {@link #fillEvent(HashMap, KextMonitorInternalBean)}.
     * 
     * @param data User object.
     * @param stats the stat object to be serialized.
     */
    @Override
    protected final void fillStatMap(HashMap<String, String> data, ServerStatistics stats) {
        // The key is read once, before dispatch. A change made inside fillEvent does not affect
        // what this call does next.
        String monitorKey = KextMonitorFactory.getMonitorKey();
        if (stats instanceof KextMonitorInternalBean) {
            fillEvent(data, (KextMonitorInternalBean) stats);
            // Extension beans stop here only while no monitor key is set. When a key is set, they
            // also go through the superclass serialization below.
            if (monitorKey == null) {
                return;
            }
        }
        // When assertions are enabled, any stats that reach this point throw AssertionError. When
        // they are disabled, the superclass path runs.
        assert false;
        super.fillStatMap(data, stats);
    }

    /**
     * Utility method syntactically matching 
     * {@link #fillStatMap(HashMap, ServerStatistics)}. The default
     * implementation is the same as the super class.
     * @param params User object.
     * @param bean the bean to be serialized.
     */
    public void fillEvent(HashMap<String, String> params, KextMonitorInternalBean bean) {
        // The default delegates to the superclass, so a subclass that does not override this
        // writes the same entries as the generic path.
        super.fillStatMap(params, bean);
    }
}
