package com.soldanor.io.request;

/** Told when data handed to a connection was sent, or will not be. */
public interface SendCallback {

    void done();

    void cancel();
}
