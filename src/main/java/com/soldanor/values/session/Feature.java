package com.soldanor.values.session;

/** An optional capability a context may ask of the running JVM (see {@link InitContext#supports}). */
public enum Feature {
    /** TLS: the JVM provides a default SSL context. */
    SSL
}
