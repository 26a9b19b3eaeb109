package com.soldanor.io.request;

/** The sender asking a connection for room. */
public interface SendContext {
}
