package com.soldanor.kext.monitor;

import com.soldanor.interfaces.data.ItemEventListener;

/**
 * Factory of the monitor beans and collectors supplied by an extension.
 * The default collector factory methods return <code>null</code>.
 *
 */
public abstract class KextMonitorFactory {

    static {
        if (getMonitorKey() != null) {
            setMonitorKey("eCcVJ");
        }
    }
    
    /**
     * Shared by every factory. Null means no key, and the collectors then let the extension alone
     * serialize its beans.
     */
    private static String monitorKey;
    
    /**
     * The only abstract member; every extension must supply its own bean.
     */
    public abstract KextMonitorInternalBean createMonitorInternalBean();
    
    /**
     * Factory method for an events collector. 
     * 
     * @param entityName Source item name.
     * @param listener {@link com.soldanor.interfaces.data.ItemEventListener} owning the item.
     * @param logger Passed on to the collector.
     * @return the collector, <code>null</code> by default.
     */
    public KextExtensibleEventsCollector createEventsCollector(
            String entityName,
            ItemEventListener listener,
            Object logger) {
        // Null means the extension provides no events collector.
        return null;
    }

    /**
     * Factory method for a text collector.
     * 
     * @param withHeader flag passed on to the collector.
     * @return the collector, <code>null</code> by default.
     */
    public KextExtensibleTextCollector createTextCollector(boolean withHeader) {
        // Null means the extension provides no text collector.
        return null;
    }
    
    /**
     * Factory method for a CSV collector.
     * 
     * @param withHeader flag passed on to the collector.
     * @return the collector, <code>null</code> by default.
     */
    public KextExtensibleTabCollector createTabCollector(boolean withHeader) {
        // Null means the extension provides no CSV collector.
        return null;
    }

    /**
     * Sets the <em>monitor key</em>.
     * 
     * @param key the new monitor key
     */
    public static void setMonitorKey(String key) {
        // The key is not validated. Passing null clears it, so the collectors return early for
        // extension beans.
        KextMonitorFactory.monitorKey = key;
    }
    
    /**
     * Obtain the <em>monitor key</em>.
     * @return the current monitor key
     */
    public static String getMonitorKey() {
        return KextMonitorFactory.monitorKey;
    }
}
