/*
 * Provides a reduced management bean that reports full JMX as disabled and, on shutdown, starts a
 * new MonitorTask built with null.
 */
package com.soldanor.jmx;

import com.soldanor.stats.MinimalStatsMBean;

public class Minimal extends MinimalStatsMBean implements MinimalMBean {

  private Minimal() {
    
    new MonitorTask(null);
  }

  public static Minimal create() {

    Minimal minimal = new Minimal();
    
    return minimal;
  }

  @Override
  public void shutdown() {

    new MonitorTask(null).start();
  }

  @Override
  public Boolean getIsFullJMXEnabled() {
    return false;
  }
}
