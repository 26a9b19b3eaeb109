/*
 * Declares the Server bean's JMX interface. No-argument getters become attributes, and
 * setMaxSessions and setMaxMPNDevices make those two writable. The other methods, including the
 * get methods taking raw, are operations. MonitoringAgent registers the Server object under
 * type=Server only in full JMX mode; otherwise Minimal takes that name.
 */
package com.soldanor.jmx;

import java.util.Date;
import java.util.List;
import java.util.Map;

/** The JMX view of the server: state, licence, accept pauses, blocking and limits. */
public interface ServerMBean {

    Boolean getIsFullJMXEnabled();

    Long getTotalMemory();

    Long getFreeMemory();

    String getJavaVersion();

    Long getUptimeMillis();

    Date getStartupTime();

    String getLSVersion();

    String getLSEdition();

    String getLSLicenseType();

    String getLSClientId();

    String getLocalHostIP();

    String getLocalHostname();

    String getStatus();

    Long getCumulAcceptPauseMillis();

    Long getNewAcceptPauseMillis();

    /**
     * shutdown and getIsFullJMXEnabled are also declared by MinimalMBean, the view registered when
     * full JMX is off.
     */
    void shutdown();

    Boolean stop();

    Boolean block(Boolean value);

    Boolean drainSessions(Double deltaMillis);

    Boolean healthcheck(Boolean value);

    Boolean start();

    Boolean disableIP(String ip);

    Boolean enableIP(String ip);

    List<String> getDisabledIPsList();

    Boolean disableHostname(String hostname);

    Boolean enableHostname(String hostname);

    List<String> getDisabledHostnamesList();

    Integer getMaxSessions();

    void setMaxSessions(Integer ncs);

    Integer getMaxMPNDevices();

    void setMaxMPNDevices(Integer ncd);

    Integer getSamplingPeriodMillis();

    Date getLastRefreshTime();

    String getConfigFile(String raw);

    @Deprecated
    String getVersionConfigFile(String raw);

    String getEditionConfigFile(String raw);

    Map<String, String> getConfigAsProperties(String raw);

    @Deprecated
    Map<String, String> getVersionConfigAsProperties(String raw);

    Map<String, String> getEditionConfigAsProperties(String raw);
}
