package com.soldanor.stats;

/** Base of the sampled beans made of gauges over several parts (the Load bean). */
public abstract class StatsMBean extends BaseMBean {
}
