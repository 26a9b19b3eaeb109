package com.soldanor.diff;

/** An event that cannot take its place in a subscription's queue. */
class QueueException extends Exception {

    QueueException(String msg) {
        super(msg);
    }
}
