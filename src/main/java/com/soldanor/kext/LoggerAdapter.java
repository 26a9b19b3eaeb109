/*
 * Wraps a Logger as a KextLogger: every level, soft and enabled-check method forwards its
 * arguments unchanged to the wrapped target. getTarget exposes that Logger to package code;
 * KextThreadingServices casts a KextLogger back to LoggerAdapter to reach it. Instances come from
 * the package-private two-argument constructor, which ignores its LoggerToken; KextLoggingServices
 * passes null for it.
 */
package com.soldanor.kext;

import com.soldanor.init.Logger;

class LoggerAdapter implements KextLogger {

    /**
     * Set once and never reassigned. No null check is made, so a null target makes each forwarding
     * method throw NullPointerException on its first call.
     */
    private final Logger target;

    /**
     * Private, so within this class only the two-argument constructor below reaches it.
     */
    private LoggerAdapter(Logger target) {
        this.target = target;
    }
    
    /**
     * Provides access to the wrapped {@link Logger} instance
     * 
     * @return target logger
     */
    Logger getTarget() {
        return target;
    }

    /**
     * No filtering happens in this class, so the level decision rests entirely with the target.
     */
    @Override
    public void debug(String msg) {
        target.debug(msg);
    }

    @Override
    public void debug(String msg, Throwable ex) {
        target.debug(msg, ex);
    }

    @Override
    public void debug(String msg, Object[] args) {
        target.debug(msg, args);
    }

    @Override
    public boolean isDebugEnabled() {
        return target.isDebugEnabled();
    }

    @Override
    public void error(String msg) {
        target.error(msg);
    }

    @Override
    public void error(String msg, Throwable ex) {
        target.error(msg, ex);
    }

    @Override
    public void error(String msg, Object[] args) {
        target.error(msg, args);
    }
    
    /**
     * The soft variants pass the message and the Throwable through in the same order they arrive.
     */
    @Override
    public void softError(String msg, Throwable error) {
        target.softError(msg, error);
      }

    @Override
    public boolean isErrorEnabled() {
        return target.isErrorEnabled();
    }

    @Override
    public void info(String msg) {
        target.info(msg);
    }

    @Override
    public void info(String msg, Throwable ex) {
        target.info(msg, ex);
    }

    @Override
    public void info(String msg, Object[] args) {
        target.info(msg, args);
    }
    
    @Override
    public void softInfo(String msg, Throwable error) {
        target.softInfo(msg, error);
      }

    @Override
    public boolean isInfoEnabled() {
        return target.isInfoEnabled();
    }

    @Override
    public void trace(String msg) {
        target.trace(msg);
    }

    @Override
    public void trace(String msg, Throwable ex) {
        target.trace(msg, ex);
    }

    @Override
    public void trace(String msg, Object[] args) {
        target.trace(msg, args);
    }

    @Override
    public boolean isTraceEnabled() {
        return target.isTraceEnabled();
    }

    @Override
    public void warn(String msg) {
        target.warn(msg);
    }

    @Override
    public void warn(String msg, Throwable ex) {
        target.warn(msg, ex);
    }

    @Override
    public void warn(String msg, Object[] args) {
        target.warn(msg, args);
    }

    @Override
    public void softWarn(String msg, Throwable error) {
        target.softWarn(msg, error);
      }

    @Override
    public boolean isWarnEnabled() {
        return target.isWarnEnabled();
    }
    
    @Override
    public void fatal(String msg) {
        target.fatal(msg);
    }

    @Override
    public void fatal(String msg, Throwable ex) {
        target.fatal(msg, ex);
    }

    @Override
    public void fatal(String msg, Object[] args) {
        target.fatal(msg, args);
    }
    
    @Override
    public boolean isFatalEnabled() {
        return target.isFatalEnabled();
    }

    /**
     * The token is neither stored nor read, so passing null, as KextLoggingServices does, changes
     * nothing.
     */
    LoggerAdapter(Logger target, LoggerToken token) {
        this(target);
    }
}
