package com.soldanor.kext.jmx;

/**
 * Abstract definition of a <em>JMX factory</em> that can be used by 
 * extensions for creating MBeans for adapter sets and data adapters.
 * The default implementation creates no MBeans.
 */
public abstract class KextMBeanFactory {

    static {
        if (!isMbeanDisabled()) {
            setMbeanEnabled(true);    
        }
    }
    
    /**
     * A single flag shared by every factory subclass. It has no initializer, so it starts false.
     */
    private static boolean mbeanEnabled;

    /**
     * Creates a MBean for the Adapter Set with the given name.
     * 
     * @param extAdapterSetName Name of the adapter set.
     * @return The newly created Adapter-set bean, <code>null</code> if not manageable.
     */
    public KextBaseMBean createAdapterSetMBean(String extAdapterSetName) {
        // Returning null means the adapter set is not manageable. Overrides should keep null as
        // the "no bean" answer.
        return null;
    }

    /**
     * Creates a MBean for the Data Adapter with the given name. 
     * 
     * @param extDataAdapterName Adapter Name.
     * @param extAdapterSetName Adapter Set Name.
     * @return A newly created Data Adapter MBean; <code>null</code> if not manageable. 
     */
    public KextBaseMBean createDataAdapterMBean(String extDataAdapterName,
            String extAdapterSetName) {
        // Same contract as createAdapterSetMBean: null means no MBean is created for this data
        // adapter.
        return null;
    }
    
    /**
     * Supplies the agent to be used for <em>on-demand</em> MBeans.
     * The default implementation does nothing.
     * 
     * @param agent the agent for on-demand beans.
     */
    public void setAgentForOnDemandMBeans(KextAgentForOnDemandMBeans agent) {
    }
    
    /**
     * For extension internal use.
     * <b>Calling this method from an extension has an undefined outcome.</b>
     * @param enabled the new flag value
     */
    public static void setMbeanEnabled(boolean enabled) {
        mbeanEnabled = enabled;
    }
    
    /**
     * For extension internal use.
     * @return true if MBeans are enabled.
     */
    public static boolean isMbeanEnabled() {
        return mbeanEnabled;
    }
    
    /**
     * For extension internal use.
     * @return true if MBeans are disabled.
     */
    public static boolean isMbeanDisabled() {
        // Always the negation of isMbeanEnabled.
        return !isMbeanEnabled();
    }
}
