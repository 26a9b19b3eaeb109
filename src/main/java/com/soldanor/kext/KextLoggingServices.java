package com.soldanor.kext;

import com.soldanor.init.Logger;
import com.soldanor.init.StartupGuard;
import com.soldanor.values.config.ConfigLoader;

/**
 * This class contains some static methods usable for 
 * manipulating logs and obtaining loggers for extensions.
 */
public class KextLoggingServices {
    
    static {
        if (!isDisabled()) {
            setEnabled(true);    
        }
    }

    /**
     * Adds a logging configuration supplied via code.
     * @param props the configuration to add
     * @throws Exception if the configuration cannot be applied
     */
    public static void addConfiguration(String props) throws Exception {
        // Any exception from ConfigLoader reaches the caller unchanged; nothing here catches or
        // wraps it.
        ConfigLoader.add(props);
    }    
    
    /**
     * Gets a logger having a given name.
     * @param name The name of the logger to search.
     * @return The requested logger.
     */
    public static KextLogger getLogger(String name) {
        Logger logger = Logger.getLogger(name);
        boolean wasEnabled = isEnabled();
        // The adapter keeps the logger as it is; the null token is ignored by the LoggerAdapter
        // constructor.
        LoggerAdapter adapter = new LoggerAdapter(logger, null);
        if (!StartupGuard.isStarted()) {
            setEnabled(!wasEnabled);
        }
        return adapter;
    }
    
    /**
     * Utility allowing the framework to adapt an existing configured {@link Logger} to the
     * Extension client. This method is not expected to be used by implementors of Server Extensions.
     * @param logger the adapted {@link Logger}
     * @return a {@link KextLogger} object.
     */
    public static KextLogger getLogger(Logger logger) {
        // The logger is not checked. A null logger is wrapped anyway and fails with
        // NullPointerException only when a log method is called.
        return new LoggerAdapter(logger, null);
    }
    
    /**
     * Declared without an initializer, so it starts false. It is shared by every caller and
     * changed only through setEnabled.
     */
    private static boolean enabled;
    
    
    /**
     * For extension internal use.
     * A flag that allows disabling logging services.
     * <b>Calling this method from an extension has an undefined outcome.</b>
     * @param enabled the new flag value
     */
    public static void setEnabled(boolean enabled) {
        KextLoggingServices.enabled = enabled;
    }
    
    /**
     * For extension internal use.
     * @return true if logging services are enabled.
     */
    public static boolean isEnabled() {
        return KextLoggingServices.enabled;
    }
    
    /**
     * For extension internal use.
     * @return true if logging services are disabled.
     */
    public static boolean isDisabled() {
        // Always the exact negation of isEnabled; there is no third state.
        return !KextLoggingServices.isEnabled();
    }
}
