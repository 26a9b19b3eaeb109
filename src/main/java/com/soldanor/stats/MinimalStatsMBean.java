package com.soldanor.stats;

/** Base of the reduced bean registered when full JMX is off; it has nothing to sample. */
public abstract class MinimalStatsMBean {
}
