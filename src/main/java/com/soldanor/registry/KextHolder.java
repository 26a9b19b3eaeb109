package com.soldanor.registry;

import com.soldanor.init.ClientSettings;
import com.soldanor.kext.KextLogger;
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
}
