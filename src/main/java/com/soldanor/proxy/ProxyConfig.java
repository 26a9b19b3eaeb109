package com.soldanor.proxy;

/** The outgoing-proxy configuration the server start may register in {@link ProxyRegistry}; no member is used yet. */
public class ProxyConfig {
}
