package com.soldanor.values;

/** The {@link Session} of stream tasks. */
public enum StreamMode implements Session {
    DEFAULT;

    @Override
    public String getChannel() {
        return "stream";
    }
}
