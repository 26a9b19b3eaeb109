package com.soldanor.io.request;

/** How the data of a send may be packed with the data that follow it. */
public enum PackingHint {
    NONE, PACKED
}
