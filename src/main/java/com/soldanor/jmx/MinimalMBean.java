package com.soldanor.jmx;

/** The JMX view left when full JMX is off: only the shutdown. */
public interface MinimalMBean {

    void shutdown();

    Boolean getIsFullJMXEnabled();
}
