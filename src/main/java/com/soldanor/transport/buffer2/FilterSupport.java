package com.soldanor.transport.buffer2;

/** Base of the static request-state filters (transport.config.StateFilters). */
public class FilterSupport {
}
