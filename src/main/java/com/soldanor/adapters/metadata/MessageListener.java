package com.soldanor.adapters.metadata;

/** Told what the metadata adapter did with a client message handed to it by {@link MessagePolicy}. */
public interface MessageListener {

    /** The adapter took the message. */
    void done();

    /** The adapter refused the message, with the code and message for the client. */
    void refused(int code, String message);

    /** The adapter could not handle the message. */
    void failed(Exception cause);
}
