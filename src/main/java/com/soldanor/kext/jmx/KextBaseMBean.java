package com.soldanor.kext.jmx;

/** A bean an extension supplies for an adapter set or a data adapter; sampled every period. */
public interface KextBaseMBean {

    void takeSample();
}
