package com.soldanor.registry;

import com.soldanor.init.ClientSettings;
import com.soldanor.kext.KextLogger;
import com.soldanor.kext.jmx.KextMBeanFactory;
import com.soldanor.kext.monitor.KextMonitorFactory;
import com.soldanor.kext.providers.KextProviderConfHelper;

/**
 * The server extension, if one is configured: an extension subclasses this class, overrides
 * the factories it supplies and is published in {@link #instance} at start. A factory that
 * gives null leaves the server to its own.
 */
public class KextHolder {

    /** The configured extension, or null. */
    public static volatile KextHolder instance;

    /** The extension's adapter set configuration; null lets the server read its own files. */
    public KextProviderConfHelper getProviderConfHelper(ClientSettings serverConf, KextLogger logger) {
        return null;
    }

    /** The extension's statistics bean and monitor collectors; null lets the server use its own. */
    public KextMonitorFactory getMonitorFactory() {
        return null;
    }

    /** The extension's beans for adapter sets and data adapters; null for none. */
    public KextMBeanFactory getMBeanFactory() {
        return null;
    }
}
