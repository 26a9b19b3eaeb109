package com.soldanor.dispatch;

/** Gives the raw value of a field of an event, for a snapshot that converts values lazily. */
interface ValueLoader {

    Object getValue(String name);
}
