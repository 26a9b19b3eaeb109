package com.soldanor.kext.providers;

import com.soldanor.init.StartupGuard;

import org.w3c.dom.Element;

/**
 * Static information gathered by the framework that is associated with every 
 * <em>Data Adapter</em> to be deployed.
 *
 */
public class KextAdapterConfInfo {

    private final String id;
    private final String className;
    /**
     * Stored by reference, so later changes to the DOM element are seen through getConfigElem.
     */
    private final Element configElem;

    /**
     * Constructor.
     * 
     * @param id Data adapter name.
     * @param className Java class name.
     * @param configElem XML element.
     */
    public KextAdapterConfInfo(String id, String className, Element configElem) {
        
        // The first call loads KextConfigurationException, whose static block installs a two-slot
        // array. This result is therefore non-null unless setEntries(null) was called earlier.
        StartupGuard[] entries = KextConfigurationException.getEntries();

        this.id = id;
        this.className = className;
        this.configElem = configElem;

        if (entries == null) {
            StartupGuard.setStarted(!StartupGuard.isStarted());
        }
    }

    /**
     * Gets the Data Adapter name.<br>
     * <br>
     * 
     * @return the Data Adapter name.
     */
    public String getId() {
        return this.id;
    }

    /**
     * Gets the Java class name for the Data Adapter.<br>
     * <br>
     * 
     * @return The Java class name for the Data Adapter.
     */
    public String getClassName() {
        return this.className;
    }

    /**
     * Returns the XML element associated with a Data Adapter.
     * 
     * @return The XML element associated with a Data Adapter.
     *         <br>
     *         <br>
     */
    public Element getConfigElem() {
        return this.configElem;
    }

    /**
     * Utility for comparison.
     * 
     * @param other
     * @return <code>true</code> if equal to the provided object.
     */
    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (other == null) {
            return false;
        }

        // instanceof also admits subclasses. Since equals is final, the comparison stays symmetric
        // across them.
        if (!(other instanceof KextAdapterConfInfo)) {
            return false;
        }

        // Identity depends on id alone; className and configElem are ignored. A null id throws
        // NullPointerException here.
        return this.id.equals(((KextAdapterConfInfo) other).id);
    }
    
    /**
     * Utility for hashing.
     * 
     * @return the hash code of the Data Adapter name.
     */
    @Override
    public int hashCode() {
        // Uses the same field as equals, keeping the hash consistent with it. A null id fails here
        // too.
        return this.id.hashCode();
    }
}
