/*
 * Declares the logging calls handed to an extension. For each of six levels, from trace to fatal,
 * there is a call with a message alone, one with a throwable and one with an argument array, plus
 * a check of whether that level is enabled. Three soft calls pair a message with a throwable at
 * error, info and warn.
 */
package com.soldanor.kext;

/** The logger that the extension API hands to an extension (see KextLoggingServices). */
public interface KextLogger {

    void debug(String msg);

    void debug(String msg, Throwable ex);

    void debug(String msg, Object[] args);

    boolean isDebugEnabled();

    void error(String msg);

    void error(String msg, Throwable ex);

    void error(String msg, Object[] args);

    boolean isErrorEnabled();

    void info(String msg);

    void info(String msg, Throwable ex);

    void info(String msg, Object[] args);

    boolean isInfoEnabled();

    void trace(String msg);

    void trace(String msg, Throwable ex);

    void trace(String msg, Object[] args);

    boolean isTraceEnabled();

    void warn(String msg);

    void warn(String msg, Throwable ex);

    void warn(String msg, Object[] args);

    boolean isWarnEnabled();

    void fatal(String msg);

    void fatal(String msg, Throwable ex);

    void fatal(String msg, Object[] args);

    boolean isFatalEnabled();

    void softError(String msg, Throwable error);

    void softInfo(String msg, Throwable error);

    void softWarn(String msg, Throwable error);
}
