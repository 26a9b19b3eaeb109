package com.soldanor.kext;

import com.soldanor.init.Logger;
import com.soldanor.init.StartupGuard;
import com.soldanor.values.concurrent.ThreadMultiplexer;

/**
 * Collection of convenience tools to work with 
 * threading with support from the extension framework.
 */
public class KextThreadingServices {
    
    /**
     * Create a MULTIPLEXER with the indicated parameters which will use
     * the provided Extension ClassLoader and provided Logger.
     * 
     * @param name multiplexer name
     * @param coreSize multiplexer core size
     * @param maxSize multiplexer max size
     * @param extensionClassLoader classloader to be used by the mutiplexer
     * @param extLogger class used for logging by the multiplexer
     * 
     * @return the requested multiplexer
     */
    public static <S> KextMultiplexer<S> createMultiplexer(String name, int coreSize, int maxSize, ClassLoader extensionClassLoader, KextLogger extLogger) {
        boolean loggingEnabled = KextLoggingServices.isEnabled();
        // extLogger must be a LoggerAdapter, as returned by KextLoggingServices.getLogger. Any
        // other KextLogger fails here with ClassCastException, and a null one fails with
        // NullPointerException on the next line.
        LoggerAdapter extensionLogger = (LoggerAdapter) extLogger;
        Logger logger = extensionLogger.getTarget();
        //create the thread multiplexer
        ThreadMultiplexer tm = new ThreadMultiplexer<>(name, coreSize, maxSize, extensionClassLoader, true, logger);
        if (loggingEnabled) {
            StartupGuard.setStarted(!StartupGuard.isStarted());
        }
        return tm;
    }
    
    
}
