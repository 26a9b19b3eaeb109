package com.soldanor.values.support;

/** A session's cache, as buffer2.SessionService.getCache() hands it out. */
public interface Cache {
}
