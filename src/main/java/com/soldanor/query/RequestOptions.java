package com.soldanor.query;

/** How a request is to be read: in its extended form or the plain one. */
public interface RequestOptions {

    boolean isExtended();
}
