package com.soldanor.kext.providers;

import com.soldanor.init.StartupGuard;
import com.soldanor.init.ConfigException;

/**
 * An exception which signals a configuration problem of the extension.
 *
 */
public class KextConfigurationException extends ConfigException {

    /**
     * A single array shared by all instances and callers, not by each exception.
     */
    private static StartupGuard[] entries;

    static {
        // Runs once, when the class is first used. The new array has two slots, both null.
        if (getEntries() == null) {
            setEntries(new StartupGuard[2]);
        }
    }

    /**
     * Constructor.
     * 
     * @param msg Pertinent message.
     */
    public KextConfigurationException(String msg) {
        super(msg);
    }

    /**
     * Constructor.
     * 
     * @param ex Wrapped exception.
     */
    public KextConfigurationException(Exception ex) {
        super(ex);
    }

    /**
     * For extension internal use.
     * @param entries the new entries
     */
    public static void setEntries(StartupGuard[] entries) {
        // The array is stored as given, with no copy, so a caller that keeps its reference can
        // still change the slots.
        KextConfigurationException.entries = entries;
    }

    /**
     * For extension internal use.
     * @return the current entries
     */
    public static StartupGuard[] getEntries() {
        return KextConfigurationException.entries;
    }
    
}
