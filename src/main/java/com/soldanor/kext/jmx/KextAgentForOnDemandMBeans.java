package com.soldanor.kext.jmx;

/** Handed to an extension's MBean factory: the server's agent for beans made on demand. */
public interface KextAgentForOnDemandMBeans {
}
