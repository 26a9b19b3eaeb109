/*
 * Builds a table from each LogLevel ordinal to a fixed rank, ERROR 1 through DEBUG 5, so the ranks
 * do not depend on the enum's declaration order.
 */
package com.soldanor.proxy;

import com.github.markusbernhardt.proxy.util.Logger.LogLevel;

/*package*/ class LogLevelMapping {
static final int[] logLevelOrdinals ;
static {
    logLevelOrdinals = new int[LogLevel.values().length];
    // A constant missing from the LogLevel class loaded at runtime raises NoSuchFieldError;
    // catching it leaves that slot at 0.
    try { logLevelOrdinals[LogLevel.ERROR.ordinal()] = 1; } catch( NoSuchFieldError e ) {}
    try { logLevelOrdinals[LogLevel.WARNING.ordinal()] = 2; } catch( NoSuchFieldError e ) {}
    try { logLevelOrdinals[LogLevel.INFO.ordinal()] = 3; } catch( NoSuchFieldError e ) {}
    try { logLevelOrdinals[LogLevel.TRACE.ordinal()] = 4; } catch( NoSuchFieldError e ) {}
    try { logLevelOrdinals[LogLevel.DEBUG.ordinal()] = 5; } catch( NoSuchFieldError e ) {}
}
}
