package com.soldanor.stats;

/** Base of the server's JMX beans that are sampled once per sampling period. */
public abstract class BaseMBean {

    /** Takes the values of this period. */
    public abstract void takeSample();
}
