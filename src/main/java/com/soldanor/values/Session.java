package com.soldanor.values;

/** What a task holds a {@link Handle} on while it runs: it names the channel of the handle. */
public interface Session {

    String getChannel();
}
