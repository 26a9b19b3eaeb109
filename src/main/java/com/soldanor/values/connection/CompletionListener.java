package com.soldanor.values.connection;

/** Told when a piece of work ends; {@code error} is null when it went well. */
public interface CompletionListener {

    void completed(Throwable error);
}
