package com.soldanor.jmx;

/** The JMX view of one listener of the server. */
public interface ServerSocketMBean {

    String getServerName();

    Integer getLocalPort();

    String getLocalInterface();

    Boolean getIsSSL();
}
